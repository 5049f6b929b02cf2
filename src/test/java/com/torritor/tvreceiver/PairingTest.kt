/*
 * Checks pairing by setup code from the main screen and from launch intents: what gets stored,
 * which service starts, and the log and status texts for success, refusal, blank input and an
 * unreachable server.
 */
package com.torritor.tvreceiver

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest : HostTest() {
    @Test
    fun pairsByCodeThenSyncsAndGoesOnline() {
        host.launch().pair()
        val prefs = Prefs(host.app)
        assertEquals("friend-1", prefs.friendId)
        assertEquals(listOf(host.xtream.url), prefs.servers)
        assertTrue(lines.contains("start service: action=RECONNECT component=com.torritor.tvreceiver/.RelayService"))
        assertTrue(lines.contains("logText: Paired as Maria! Syncing channels..."))
        assertTrue(lines.contains("statusText: Status: Connecting to Cloud..."))
        assertEquals("Ready! Synced 5 channels from ${host.xtream.url}", host.text(R.id.logText))
        // Going online trails the synced log text, so the status is awaited rather than read at
        // once.
        assertTrue(host.await { host.text(R.id.statusText) == "Status: ● Online & Ready" })
        assertEquals("Friend: Maria (ABC123) • 1 server(s) • Background Switch: Needs Overlay Permission",
            host.text(R.id.friendInfoText))
    }

    @Test
    fun blankRefusedAndUnreachableCodesEachGetTheirAnswer() {
        host.launch()
        // A code made only of spaces is expected to do nothing, leaving the log empty.
        host.handle("type    ")
        host.handle("click pairBtn")
        assertEquals("", host.text(R.id.logText))
        host.handle("type nope")
        host.handle("click pairBtn")
        assertTrue(host.await { host.text(R.id.logText) == "Pair failed: Unknown setup code" })
        // Port 1 on loopback refuses connections, which drives the network error path; the status
        // stays unpaired afterwards.
        Prefs(host.app).serverUrl = "http://127.0.0.1:1"
        host.handle("click pairBtn")
        assertTrue(host.await { host.text(R.id.logText).startsWith("Network error pairing: Failed to connect") })
        assertEquals("Status: Not Paired", host.text(R.id.statusText))
    }

    @Test
    fun launchIntentPairsByCodeAtLaunchAndLaterButKeepsTheServer() {
        host.launch("abc123")
        assertTrue(host.await { host.text(R.id.logText).startsWith("Ready!") })
        // A second intent pairs with another code, yet the stored server URL is expected to stay
        // the backend's, not the one this intent carries.
        host.main.newIntent(Intent().putExtra("server_url", "http://127.0.0.1:1").putExtra("setup_code", "vlc777"))
        assertTrue(host.await { Prefs(host.app).friendName == "Tomas" && host.text(R.id.logText).startsWith("Ready!") })
        assertEquals(host.backend.url, Prefs(host.app).serverUrl)
        assertEquals("Player: VLC", host.text(R.id.playerToggleBtn))
    }
}
