/*
 * Drives the main screen's buttons through the host's text commands and checks the log text,
 * stored settings and launched intents that each click leaves behind. Package installs and the
 * overlay permission are switched by host commands between clicks.
 */
package com.torritor.tvreceiver

import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainButtonsTest : HostTest() {
    @Test
    fun syncButtonUploadsTheChannelsOnceThePairingIsThere() {
        host.launch()
        host.handle("click syncBtn")
        // Before pairing, the sync click is expected to end in an error message.
        assertTrue(host.await { host.text(R.id.logText) == "ERR: TV not paired" })
        host.pair()
        // Clearing the catalogs uploaded during pairing makes the count checked below come from
        // this click's sync alone.
        host.backend.catalogs.clear()
        host.handle("click syncBtn")
        assertEquals("Syncing channels directly from TV home Wi-Fi...", host.text(R.id.logText))
        assertTrue(host.await { host.text(R.id.logText) == "OK: Synced 5 channels from ${host.xtream.url}" })
        assertEquals(5, host.backend.catalogs["friend-1"]!!.length())
    }

    @Test
    fun playerToggleSwitchesModeAndReconnectsTheRelay() {
        host.launch().pair()
        // Counts reconnect requests in the printed lines, so the toggle is checked to add exactly
        // one.
        val reconnects = { lines.count { it.startsWith("start service: action=RECONNECT") } }
        val before = reconnects()
        host.handle("click playerToggleBtn")
        assertEquals("Player: VLC", host.text(R.id.playerToggleBtn))
        assertEquals("vlc", Prefs(host.app).playerMode)
        assertEquals(before + 1, reconnects())
        host.handle("click playerToggleBtn")
        assertEquals("Player: Built-in", host.text(R.id.playerToggleBtn))
    }

    @Test
    fun openButtonsLaunchAnInstalledAppOrSayItIsMissing() {
        host.launch()
        host.handle("click openTivimateBtn")
        assertEquals("TiviMate is not installed on this TV yet.", host.text(R.id.logText))
        host.handle("click openVlcBtn")
        assertEquals("VLC is not installed on this TV yet.", host.text(R.id.logText))
        // Once the host reports the package installed, the same button launches an intent aimed at
        // that package.
        host.handle("install org.videolan.vlc")
        host.handle("click openVlcBtn")
        assertEquals("org.videolan.vlc", host.otherApps.last().component!!.packageName)
    }

    @Test
    fun overlayButtonShowsOnlyWithoutThePermissionAndOpensItsSettings() {
        host.launch()
        val button = host.main.get().findViewById<View>(R.id.overlayPermBtn)
        assertEquals(View.VISIBLE, button.visibility)
        host.handle("click overlayPermBtn")
        val opened = host.otherApps.last()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals("package:com.torritor.tvreceiver", opened.dataString)
        // Granting the permission is expected to hide the button and turn the friend info's switch
        // status to OK.
        host.handle("overlay on")
        assertEquals(View.GONE, button.visibility)
        assertTrue(host.text(R.id.friendInfoText).endsWith("Background Switch: OK"))
    }
}
