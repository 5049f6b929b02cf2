/*
 * Plays streams in the built-in player against a local media server and checks the order in which
 * sources are tried, the handoff to the external player, and how keys and control broadcasts
 * pause, replace and stop playback.
 */
package com.torritor.tvreceiver

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.serveOnLoopback

class PlayerTest : HostTest() {
    private val asked = CopyOnWriteArrayList<String>()
    /**
     * Records each requested path; playlists get a one-segment list that ends the stream, .mp4
     * requests never get an answer, and every other path, the segment included, gets 404.
     */
    private val media = MockWebServer().apply {
        serveOnLoopback { request ->
            val path = request.path!!
            asked.add(path)
            when {
                path.endsWith(".m3u8") -> MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n")
                path.endsWith(".mp4") -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @After
    fun stopMedia() = media.shutdown()

    @Test
    fun liveTsIsTriedAsHlsThenAsGivenThenHandedToVlc() {
        host.launch().pair()
        host.ask("""{"type":"command","id":"p1","action":"play","urls":["${host.xtream.url}/live/maria/secret1/101.ts"],"title":"News"}""")
        // The longer timeout leaves room for one source to fail and the next to be tried.
        assertTrue(host.await(30_000) { lines.contains("hudSubtitle: Stream ended") })
        val shown = listOf("hudSubtitle: Switching source 2/2...", "hudSubtitle: Playing • Source 2/2", "hudSubtitle: Stream ended")
        // Filtering keeps only these three texts, so the equality checks that each appears once
        // and in this order.
        assertEquals(shown, lines.filter { it in shown })
        host.handle("install org.videolan.vlc")
        val live = media.url("/live/u/p/1.ts").toString()
        host.ask("""{"type":"command","id":"p2","action":"play","urls":["$live"],"title":"News"}""")
        assertTrue(host.await(15_000) { host.otherApps.any { it.component?.packageName == "org.videolan.vlc" } })
        // The playlist form of the URL is asked first, then its segment, then the URL as given,
        // before the intent goes to the external player with the original URL.
        assertEquals(listOf("/live/u/p/1.m3u8", "/live/u/p/seg1.ts", "/live/u/p/1.ts"), asked.distinct())
        assertEquals(live, host.otherApps.last().dataString)
        assertTrue(host.await { host.player == null })
    }

    @Test
    fun keysAndControlBroadcastsDriveTheOpenPlayer() {
        host.launch()
        host.main.get().startActivity(Intent(host.app, PlayerActivity::class.java)
            .putStringArrayListExtra("urls", arrayListOf("${host.xtream.url}/movie/maria/secret1/1002.mp4")).putExtra("title", "Film"))
        host.pump(0)
        val player = host.player!!.get()
        val hud = player.findViewById<View>(R.id.hudOverlay)
        val playback = { lines.lastOrNull { it.startsWith("playback: ") } }
        assertTrue(host.await { playback() == "playback: playing" })
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
        // After 4,100 ms of pumping, the HUD is expected hidden while playback stays paused.
        host.pump(4_100)
        assertEquals("playback: paused", playback())
        assertEquals(View.GONE, hud.visibility)
        host.handle("key MEDIA_PLAY_PAUSE")
        assertTrue(host.await { playback() == "playback: playing" })
        // setPackage keeps the broadcasts to this app's own receivers; each command copies this
        // intent and adds its extras.
        val control = Intent(PlayerActivity.ACTION_CONTROL).setPackage(host.app.packageName)
        host.app.sendBroadcast(Intent(control).putExtra("cmd", "play_pause"))
        assertTrue(host.await { playback() == "playback: paused" })
        // The new URL points at an .mp4 the media server never answers, so only the title change
        // is checked.
        host.app.sendBroadcast(Intent(control).putExtra("cmd", "play_new").putExtra("title", "Other")
            .putStringArrayListExtra("urls", arrayListOf(media.url("/movie/u/p/8.mp4").toString())))
        host.pump(0)
        assertEquals("Other", player.findViewById<TextView>(R.id.hudTitle).text.toString())
        host.app.sendBroadcast(Intent(control).putExtra("cmd", "stop"))
        host.pump(0)
        assertTrue(host.player == null)
    }
}
