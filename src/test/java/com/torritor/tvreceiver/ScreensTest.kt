package com.torritor.tvreceiver

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun mainScreenOpensFromTheLauncher() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Status: Not Paired", activity.findViewById<TextView>(R.id.statusText).text.toString())
    }
}
