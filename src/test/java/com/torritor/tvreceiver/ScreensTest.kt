/*
 * Robolectric tests that open both screens as Android would. MainActivity is built from the
 * package's launch intent, so the test also proves the app has a launcher entry. It then checks
 * the resource names, that every control exists, and the unpaired status. PlayerActivity gets a
 * one-URL list and a title and must show them in its HUD with a player attached.
 */
package com.torritor.tvreceiver

import android.content.Intent
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun mainScreenOpensFromTheLauncherWithEveryViewAndTheFirstCommitsIds() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Each R.id constant must resolve to an entry with the same name, because TvHost's click
        // command looks views up by that name.
        for (field in R.id::class.java.fields) {
            assertEquals(field.name, app.resources.getResourceEntryName(field.getInt(null)))
        }
        assertEquals("activity_player", app.resources.getResourceEntryName(R.layout.activity_player))
        assertEquals("TorriTor TV", app.getString(R.string.app_name))
        for (id in listOf(R.id.statusText, R.id.friendInfoText, R.id.codeInput, R.id.pairBtn, R.id.playerToggleBtn,
                R.id.syncBtn, R.id.openTivimateBtn, R.id.openVlcBtn, R.id.overlayPermBtn, R.id.logText)) {
            assertTrue(activity.findViewById<TextView>(id) != null)
        }
        // A fresh install has no pairing, so the status must say so.
        assertEquals("Status: Not Paired", activity.findViewById<TextView>(R.id.statusText).text.toString())
    }

    @Test
    fun playerScreenOpensWithItsTitle() {
        // Nothing answers at this URL, so the test checks only what is set up before playback
        // starts.
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putStringArrayListExtra("urls", arrayListOf("http://127.0.0.1:1/movie/u/p/7.mp4"))
            .putExtra("title", "Film")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertTrue(activity.findViewById<PlayerView>(R.id.playerView).player != null)
        assertEquals("Film", activity.findViewById<TextView>(R.id.hudTitle).text.toString())
        // "(1/1)" shows the position of the current URL in the one-item list.
        assertTrue(activity.findViewById<TextView>(R.id.hudSubtitle).text.endsWith("(1/1)"))
        activity.finish()
    }
}
