/*
 * Fetches Xtream live categories and streams over the TV's own connection, joins them into a flat
 * channel list and posts that list to the paired backend. syncToCloud drives the flow: it checks
 * pairing and server settings from Prefs, calls fetchWithFailover once per action, parses both
 * JSON arrays and then uploads. Both fetches and the upload share one OkHttpClient. Every outcome,
 * exceptions included, becomes a (success, message) pair instead of being thrown.
 */
package com.torritor.tvreceiver

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// TV端：用电视自己的网络从 Xtream 服务器拉取直播分类和频道列表，挨个服务器尝试直到成功，
// 再通过已有的配对会话把整份频道目录上传到服务器。
object XtreamSyncer {

    /**
     * Result of one failover round: on success server and dataText are set, otherwise only error
     * is.
     */
    data class FetchOutcome(
        val ok: Boolean,
        val server: String = "",
        val dataText: String = "",
        val error: String = "",
    )

    // 读取最多等 25s，不能无限等。
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /** Tries each server in order until one returns a non-blank successful response. */
    fun fetchWithFailover(
        servers: List<String>,
        username: String,
        password: String,
        action: String,
        extraParams: String = "",
    ): FetchOutcome {
        /**
         * Credentials are encoded once and reused in every server URL.
         */
        val encUser = URLEncoder.encode(username, "UTF-8")
        val encPass = URLEncoder.encode(password, "UTF-8")
        /**
         * This message survives only if servers is empty or every entry is blank.
         */
        var lastError = "No servers configured"
        for (raw in servers) {
            val base = raw.trim().trimEnd('/')
            if (base.isBlank()) continue
            val actionPart = if (action.isNotBlank()) "&action=" + URLEncoder.encode(action, "UTF-8") else ""
            // extraParams is appended verbatim, so callers must pass it already encoded and
            // starting with "&".
            val url = "$base/player_api.php?username=$encUser&password=$encPass$actionPart$extraParams"
            try {
                val req = Request.Builder()
                    .url(url)
                    .header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
                    .build()
                client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string() ?: ""
                    // A successful status with an empty body still counts as a failure, and the
                    // loop moves on to the next server.
                    if (resp.isSuccessful && body.isNotBlank()) {
                        // Returns straight out of the loop through the inline use block, which
                        // still closes the response.
                        return FetchOutcome(ok = true, server = base, dataText = body)
                    }
                    lastError = "$base HTTP ${resp.code}"
                }
            } catch (e: Exception) {
                // Only the last failure is reported, because each server's error overwrites the
                // one before.
                lastError = "$base: ${e.message ?: "error"}"
            }
        }
        return FetchOutcome(ok = false, error = lastError)
    }

    /** Full sync + upload. Returns (success, message) for display on the TV screen. */
    fun syncToCloud(context: Context): Pair<Boolean, String> {
        val prefs = Prefs(context)
        if (!prefs.isPaired) return false to "TV not paired"
        val servers = prefs.servers
        if (servers.isEmpty()) return false to "No Xtream server URLs"

        // Each action fails over on its own, so categories and streams may come from different
        // servers.
        val cat = fetchWithFailover(servers, prefs.username, prefs.password, "get_live_categories")
        if (!cat.ok) return false to "Categories failed: ${cat.error}"
        val stream = fetchWithFailover(servers, prefs.username, prefs.password, "get_live_streams")
        if (!stream.ok) return false to "Streams failed: ${stream.error}"

        return try {
            val catMap = org.json.JSONArray(cat.dataText).let { arr ->
                val m = LinkedHashMap<String, String>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // If a category_id appears more than once, the last name seen wins.
                    m[o.optString("category_id")] = o.optString("category_name", "Uncategorized")
                }
                m
            }

            val channels = org.json.JSONArray()
            org.json.JSONArray(stream.dataText).let { arr ->
                for (i in 0 until arr.length()) {
                    val s = arr.optJSONObject(i) ?: continue
                    val id = s.optInt("stream_id", 0)
                    val name = s.optString("name", "").trim()
                    // Entries without a positive stream_id or a non-blank name are dropped.
                    if (id <= 0 || name.isBlank()) continue
                    channels.put(JSONObject().apply {
                        put("id", id)
                        put("name", name)
                        // Streams whose category_id has no entry in catMap are grouped as
                        // "Uncategorized".
                        put("group", catMap[s.optString("category_id")] ?: "Uncategorized")
                        put("tvg", s.optString("epg_channel_id", ""))
                    })
                }
            }

            val payload = JSONObject().apply {
                // Only the server that supplied the streams is recorded.
                put("serverUsed", stream.server)
                put("channels", channels)
            }
            val req = Request.Builder()
                .url(prefs.serverUrl + "/api/tv/catalog")
                .header("X-Friend-Id", prefs.friendId)
                .header("X-TV-Token", prefs.tvToken)
                .method("POST", payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                // Returns from syncToCloud itself, with the response body shown unchanged.
                if (!resp.isSuccessful) return false to "Upload HTTP ${resp.code}: $text"
                val o = JSONObject(text)
                // count is read from the upload response, and optInt yields 0 when it is absent.
                true to "Synced ${o.optInt("count")} channels from ${stream.server}"
            }
        } catch (e: Exception) {
            // Catches malformed JSON from either fetch as well as failures during the upload.
            false to "Sync parse/upload error: ${e.message}"
        }
    }

}
