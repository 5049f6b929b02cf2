/*
 * Stand-in for a friend's Xtream server, which can't be had here: player_api.php checks the
 * username and password against stubs/xtream.json and answers each action from the lists there;
 * wrong credentials get the {"user_info":{"auth":0}} answer such a server gives.
 */
package stubs

import java.io.File
import java.net.InetAddress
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
        if (url.encodedPath != "/player_api.php") return MockResponse().setResponseCode(404)
        val username = url.queryParameter("username")
        val accounts = data.getJSONArray("accounts")
        val account = (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.getString("username") == username && it.getString("password") == url.queryParameter("password") }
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

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}

/** Starts the server on a free loopback port, answering each request with answer. */
fun MockWebServer.serveOnLoopback(answer: (RecordedRequest) -> MockResponse) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
    start(InetAddress.getLoopbackAddress(), 0)
}
