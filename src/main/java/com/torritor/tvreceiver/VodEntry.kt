package com.torritor.tvreceiver

/** One VOD catalog item. */
data class VodEntry(
    val id: Int,
    val name: String,
    val normName: String,
    val catId: String,
    val ext: String,
    val rating: String,
    val icon: String,
    val added: Long,
)
