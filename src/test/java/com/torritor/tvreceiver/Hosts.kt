package com.torritor.tvreceiver

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TvHost

/** A test on a TV host that keeps what the host prints. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val host = TvHost { lines.add(it) }

    @get:Rule
    val printOnFailure = object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) = lines.forEach(::println)
    }

    @After
    fun stopHost() = host.shutdown()
}

/** Pairs with the data file's first code through the main screen and waits for the relay. */
fun TvHost.pair(): TvHost {
    handle("type ABC123")
    handle("click pairBtn")
    assertTrue(await { text(R.id.logText).startsWith("Ready!") && backend.tvConnected })
    return this
}

/** Sends a message to the TV through the backend and waits for its reply of the given type. */
fun TvHost.ask(message: String, type: String = "ack"): JSONObject {
    val id = JSONObject(message).getString("id")
    assertTrue(backend.send(message))
    var reply: JSONObject? = null
    assertTrue(await { reply = backend.fromTv.firstOrNull { it.optString("type") == type && it.optString("id") == id }; reply != null })
    pump(0)
    return reply!!
}

/** Waits until the newest heartbeat that the TV sent meets the condition. */
fun TvHost.awaitHeartbeat(condition: (JSONObject) -> Boolean) =
    assertTrue(await { backend.fromTv.lastOrNull { it.optString("type") == "heartbeat" }?.let(condition) == true })

/** VodSearchEngine's catalog cache. App classes read the real clock, so tests clear or age its entries. */
@Suppress("UNCHECKED_CAST")
fun vodCache() = VodSearchEngine::class.java.getDeclaredField("cache").apply { isAccessible = true }
    .get(VodSearchEngine) as MutableMap<String, VodSearchEngine.CachedCatalog>

fun ageVodCatalog(vtype: String, minutes: Long) = vodCache().getValue(vtype).run {
    vodCache()[vtype] = VodSearchEngine.CachedCatalog(fetchedAt - minutes * 60_000, serverUsed, catNames, entries)
}
