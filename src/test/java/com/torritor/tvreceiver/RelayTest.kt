/*
 * Exercises the relay between the TV and the backend: starting at boot, the hello and config
 * refresh, and the acks, heartbeats and results the TV sends back for play, control, app, catalog,
 * fetch and VOD query messages. Each ask sends one message and waits for the reply carrying the
 * same id.
 */
package com.torritor.tvreceiver

import android.content.Intent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.serveOnLoopback

class RelayTest : HostTest() {
    @Test
    fun bootStartsTheRelayWhenPairedWhichSaysHelloAndRefreshesTheConfig() {
        host.launch()
        // Unpaired, a boot is expected not to start the relay.
        host.handle("boot")
        assertTrue(host.relay == null)
        val prefs = Prefs(host.app)
        // Storing an id and token by hand is enough pairing for the next boot to start it.
        prefs.friendId = "friend-2"
        prefs.tvToken = "tok-tomas-2"
        host.handle("boot")
        assertTrue(host.relay != null)
        // The refreshed config, not this test, sets the player mode, server list and username.
        assertTrue(host.await { prefs.playerMode == "vlc" && prefs.servers == listOf(host.xtream.url) })
        assertEquals("tomas", prefs.username)
        assertTrue(host.await { host.backend.fromTv.any { it.optString("type") == "hello" } })
        // The first message the TV sends is expected to be the hello carrying this device's id.
        assertEquals(prefs.deviceId, host.backend.fromTv.first().getString("deviceId"))
        assertTrue(host.await { host.text(R.id.statusText) == "Status: ● Online & Ready" })
    }

    @Test
    fun playCommandOpensTheBuiltInPlayerOrVlc() {
        host.launch().pair()
        val play = """{"type":"command","id":"p1","action":"play","urls":["http://127.0.0.1:1/movie/u/p/7.mp4"],"title":"Film"}"""
        val ack = host.ask(play)
        assertTrue(ack.getBoolean("ok"))
        assertEquals("builtin", ack.getString("player"))
        assertTrue(host.await { host.player != null })
        assertTrue(lines.contains("hudTitle: Film"))
        host.awaitHeartbeat { it.getJSONObject("nowPlaying").getString("title") == "Film" }
        // Inserts a player field before the title, asking for the external player.
        val inVlc = play.replace("\"title\"", "\"player\":\"vlc\",\"title\"")
        // Each variant gets a new id because ask matches its reply by id; without the package
        // installed the ack falls back to builtin.
        assertEquals("builtin", host.ask(inVlc.replace("p1", "p2")).getString("player"))
        assertTrue(host.await { lines.contains("toast: VLC not installed — using Built-in Player") })
        host.handle("install org.videolan.vlc")
        assertEquals("vlc", host.ask(inVlc.replace("p1", "p3")).getString("player"))
        val opened = host.otherApps.last()
        assertEquals("org.videolan.vlc/.gui.video.VideoPlayerActivity", opened.component!!.flattenToShortString())
        assertEquals("http://127.0.0.1:1/movie/u/p/7.mp4", opened.dataString)
    }

    @Test
    fun controlCommandsAckAndReportTheNewState() {
        host.launch().pair()
        host.ask("""{"type":"command","id":"v1","action":"vol_set","value":40}""")
        host.awaitHeartbeat { it.getInt("volume") == 40 }
        host.ask("""{"type":"command","id":"v2","action":"vol_up"}""")
        // vol_up is expected to raise 40 to 46, a step of 6.
        host.awaitHeartbeat { it.getInt("volume") == 46 }
        assertEquals("Toggled Play/Pause", host.ask("""{"type":"command","id":"c1","action":"play_pause"}""").getString("output"))
        assertEquals("Back sent", host.ask("""{"type":"command","id":"c2","action":"back"}""").getString("output"))
        assertEquals("Went Home", host.ask("""{"type":"command","id":"c3","action":"home"}""").getString("output"))
        // The home action is expected to launch a home-category intent.
        assertTrue(host.otherApps.last().hasCategory(Intent.CATEGORY_HOME))
        assertEquals("Stopped", host.ask("""{"type":"command","id":"c4","action":"stop"}""").getString("output"))
        host.ask("""{"type":"command","id":"m1","action":"set_player_mode","value":"vlc"}""")
        host.awaitHeartbeat { it.getString("playerMode") == "vlc" }
        assertTrue(host.await { host.text(R.id.playerToggleBtn) == "Player: VLC" })
    }

    @Test
    fun appAndCatalogCommandsAckWhatTheyDid() {
        host.launch().pair()
        val vlc = host.ask("""{"type":"command","id":"o1","action":"open_vlc"}""")
        assertFalse(vlc.getBoolean("ok"))
        assertEquals("VLC is not installed on this TV", vlc.getString("error"))
        host.handle("install ar.tvplayer.tv")
        assertEquals("Opened TiviMate", host.ask("""{"type":"command","id":"o2","action":"open_tivimate"}""").getString("output"))
        // The value is sent with spaces around it; the opened URL checked later carries it
        // trimmed.
        val youtube = """{"type":"command","id":"o3","action":"open_youtube","value":" dQw4 "}"""
        assertEquals("Could not open YouTube", host.ask(youtube).getString("error"))
        host.handle("install com.google.android.youtube.tv")
        assertEquals("Opened YouTube", host.ask(youtube.replace("o3", "o4")).getString("output"))
        assertTrue(host.await { host.otherApps.any { it.dataString == "https://www.youtube.com/watch?v=dQw4" } })
        val sync = host.ask("""{"type":"command","id":"s1","action":"sync_catalog"}""")
        assertEquals("Synced 5 channels from ${host.xtream.url}", sync.getString("output"))
        val unknown = host.ask("""{"type":"command","id":"u1","action":"dance"}""")
        assertFalse(unknown.getBoolean("ok"))
        assertEquals("Unknown action: dance", unknown.getString("error"))
    }

    @Test
    fun xtreamFetchProxiesTheFirstServerThatAnswers() {
        host.launch().pair()
        // The dead loopback server comes first, so a success shows the proxy moved on and reports
        // which server answered.
        val fetch = JSONObject().put("type", "xtream_fetch").put("id", "x1").put("username", "maria").put("password", "secret1")
            .put("action", "get_live_categories").put("servers", org.json.JSONArray().put("http://127.0.0.1:1").put(host.xtream.url))
        val result = host.ask(fetch.toString(), "xtream_result")
        assertTrue(result.getBoolean("ok"))
        assertEquals(host.xtream.url, result.getString("server"))
        assertEquals("News", result.getJSONArray("data").getJSONObject(0).getString("category_name"))
        // fetch.put changes the same object, so id and servers are replaced each time; with only
        // the dead server the error starts with its URL.
        val failed = host.ask(fetch.put("id", "x2").put("servers", org.json.JSONArray().put("http://127.0.0.1:1")).toString(), "xtream_result")
        assertFalse(failed.getBoolean("ok"))
        assertTrue(failed.getString("error").startsWith("http://127.0.0.1:1: Failed to connect"))
        // A cut-off JSON array body comes back as the raw text in data, not as parsed JSON.
        MockWebServer().use { panel ->
            panel.serveOnLoopback { MockResponse().setBody("[{\"category_id\":\"1\"") }
            val cut = host.ask(fetch.put("id", "x3").put("servers", org.json.JSONArray().put(panel.url("/").toString())).toString(), "xtream_result")
            assertEquals("[{\"category_id\":\"1\"", cut.getString("data"))
        }
    }

    @Test
    fun vodQueryAnswersOneRankedPage() {
        // The catalog cache is static and outlives a test, so it is cleared before pairing to make
        // this query fetch the catalog afresh.
        vodCache().clear()
        host.launch().pair()
        // limit caps the page at 2 of the 4 matches in a catalog of 7.
        val query = JSONObject().put("type", "xtream_vod_query").put("id", "q1").put("username", "maria").put("password", "secret1")
            .put("servers", org.json.JSONArray().put(host.xtream.url)).put("vtype", "movie").put("q", "matrix").put("limit", 2)
        val data = host.ask(query.toString(), "xtream_result").getJSONObject("data")
        val items = data.getJSONArray("items")
        // The page holds the two best-ranked names, in rank order.
        assertEquals(listOf("Matrix", "Matrix Reloaded"), (0 until items.length()).map { items.getJSONObject(it).getString("name") })
        assertEquals(4, data.getInt("totalMatched"))
        assertEquals(7, data.getInt("totalCatalog"))
    }
}
