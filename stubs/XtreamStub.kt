/*
 * Stand-in for a friend's Xtream server, which can't be had here: player_api.php checks the
 * username and password against stubs/xtream.json and answers each action from the lists there;
 * wrong credentials get the {"user_info":{"auth":0}} answer such a server gives. /live/USER/PASS/ID.ts
 * and /movie/USER/PASS/ID.EXT of its accounts and ids give a short stream made in code (a few seconds
 * of 16-bit PCM WAV, which the host can play); an .m3u8 or anything else gets 404.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import okio.Buffer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class XtreamStub(dataFile: File = File("stubs/xtream.json")) {
    private val data = JSONObject(dataFile.readText())
    private val server = MockWebServer()

    /** How many times each action was asked for. */
    val requests = java.util.concurrent.ConcurrentHashMap<String, Int>()

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): XtreamStub {
        server.serveOnLoopback(::answer)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.pathSegments.size == 4) return stream(url.pathSegments)
        if (url.encodedPath != "/player_api.php") return MockResponse().setResponseCode(404)
        val account = account(url.queryParameter("username"), url.queryParameter("password"))
            ?: return json("""{"user_info":{"auth":0}}""")
        val action = url.queryParameter("action").orEmpty()
        requests.merge(action, 1, Int::plus)
        return when {
            action.isEmpty() -> json(JSONObject().put("user_info", JSONObject()
                .put("username", account.getString("username")).put("auth", 1).put("status", "Active")).toString())
            data.has(action) && action != "accounts" -> json(data.getJSONArray(action).toString())
            else -> json("[]")
        }
    }

    /** The short stream for /live/USER/PASS/ID.ts or /movie/USER/PASS/ID.EXT; 404 when any part is unknown. */
    private fun stream(path: List<String>): MockResponse {
        val (kind, username, password, file) = path
        val id = file.substringBefore('.').toIntOrNull()
        val ext = file.substringAfter('.', "")
        val streams = when {
            kind == "live" && ext == "ts" -> data.getJSONArray("get_live_streams")
            kind == "movie" && ext.isNotEmpty() && ext != "m3u8" -> data.getJSONArray("get_vod_streams")
            else -> return MockResponse().setResponseCode(404)
        }
        val known = (0 until streams.length()).any { streams.getJSONObject(it).getInt("stream_id") == id }
        if (!known || account(username, password) == null) return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav))
    }

    private fun account(username: String?, password: String?): JSONObject? {
        val accounts = data.getJSONArray("accounts")
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.getString("username") == username && it.getString("password") == password }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}

/** Five seconds of a 440 Hz tone as 8 kHz mono 16-bit PCM WAV. */
private val wav: ByteArray = run {
    val rate = 8000
    val bytes = rate * 5 * 2
    val out = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(bytes)
    repeat(bytes / 2) { out.putShort((sin(2 * PI * 440 * it / rate) * 8000).toInt().toShort()) }
    out.array()
}

/** Starts the server on a free loopback port, answering each request with answer. */
fun MockWebServer.serveOnLoopback(answer: (RecordedRequest) -> MockResponse) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
    start(InetAddress.getLoopbackAddress(), 0)
}
