/*
 * Stand-in for the TorriTor backend, a server that commands TVs: it pairs the setup codes that
 * stubs/friends.json holds, serves /api/tv/config, keeps each friend's uploaded catalog and
 * answers its count, and takes the TV's WebSocket when friendId and token match; send() passes a
 * command to each TV on its newest open socket (by deviceId) alone, and every message the TV sends
 * is printed and kept.
 */
package stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(
    private val xtreamUrl: String,
    private val out: (String) -> Unit = ::println,
    dataFile: File = File("stubs/friends.json"),
) {
    private val friends = JSONArray(dataFile.readText()).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
    private val server = MockWebServer()
    /** The open sockets with the deviceId of their TV, oldest first. */
    private val tvs = java.util.concurrent.CopyOnWriteArrayList<Pair<String, WebSocket>>()

    /** The last catalog each friend uploaded, by friendId. */
    val catalogs = ConcurrentHashMap<String, JSONArray>()

    /** Every message the TV sent, oldest first. */
    val fromTv = LinkedBlockingQueue<JSONObject>()

    val url: String get() = server.url("/").toString().trimEnd('/')
    val tvConnected: Boolean get() = tvs.isNotEmpty()

    fun start(): BackendStub {
        server.serveOnLoopback(::answer)
        return this
    }

    fun shutdown() = server.shutdown()

    /** Sends one command line to each connected TV, on its newest socket; false when none is connected. */
    fun send(line: String): Boolean = tvs.associate { it }.values.map { it.send(line) }.any { it }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, JSONObject().put("ok", false))
        return when (url.encodedPath) {
            "/api/tv/pair" -> {
                val code = JSONObject(request.body.readUtf8()).optString("code")
                val friend = friends.firstOrNull { it.getString("code") == code }
                    ?: return reply(404, JSONObject().put("ok", false).put("error", "Unknown setup code"))
                val answer = JSONObject(friend.toString()).put("ok", true).put("servers", JSONArray().put(xtreamUrl))
                reply(200, answer)
            }
            "/api/tv/config" -> {
                val friend = authorised(request.getHeader("X-Friend-Id"), request.getHeader("X-TV-Token")) ?: return unauthorised()
                reply(200, JSONObject().put("ok", true).put("servers", JSONArray().put(xtreamUrl))
                    .put("username", friend.getString("username")).put("password", friend.getString("password"))
                    .put("epgUrl", friend.getString("epgUrl")).put("playerMode", friend.getString("playerMode")))
            }
            "/api/tv/catalog" -> {
                val friend = authorised(request.getHeader("X-Friend-Id"), request.getHeader("X-TV-Token")) ?: return unauthorised()
                val upload = JSONObject(request.body.readUtf8())
                val channels = upload.getJSONArray("channels")
                catalogs[friend.getString("friendId")] = channels
                out("catalog upload: ${channels.length()} channels for ${friend.getString("name")} from ${upload.optString("serverUsed")}")
                reply(200, JSONObject().put("ok", true).put("count", channels.length()))
            }
            "/api/tv/ws" -> {
                authorised(url.queryParameter("friendId"), url.queryParameter("token")) ?: return unauthorised()
                val deviceId = url.queryParameter("deviceId").orEmpty()
                MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        tvs.add(deviceId to webSocket)
                        out("TV connected: ${url.queryParameter("deviceName")} ($deviceId)")
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        out("TV> $text")
                        fromTv.add(JSONObject(text))
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(code, null)
                        gone(webSocket)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
                })
            }
            else -> reply(404, JSONObject().put("ok", false).put("error", "Not found"))
        }
    }

    private fun gone(webSocket: WebSocket) {
        if (tvs.removeIf { it.second === webSocket }) out("TV disconnected")
    }

    private fun authorised(friendId: String?, token: String?) =
        friends.firstOrNull { it.getString("friendId") == friendId && it.getString("tvToken") == token }

    private fun unauthorised() = reply(401, JSONObject().put("ok", false).put("error", "Unauthorized"))

    private fun reply(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())
}
