/*
 * Stand-in for the Android TV device that hosts the app: on Robolectric it starts both stand-in
 * servers, opens MainActivity from the launcher with the backend's URL, creates what the app
 * starts (RelayService, PlayerActivity) as Android would, records the intents meant for other apps,
 * and runs the main looper in step with real time. As on a TV, only installed apps can be started:
 * the home screen and the overlay settings page always are, others come with `install`. It prints
 * the screens' texts, toasts, and the player's playback and HUD. main() reads the console's lines.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.PatternMatcher
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.torritor.tvreceiver.MainActivity
import com.torritor.tvreceiver.PlayerActivity
import com.torritor.tvreceiver.Prefs
import com.torritor.tvreceiver.R
import com.torritor.tvreceiver.RelayService
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

class TvHost(private val out: (String) -> Unit = ::println) {
    val xtream = XtreamStub().start()
    val backend = BackendStub(xtream.url, out).start()
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var main: ActivityController<MainActivity>
    var player: ActivityController<PlayerActivity>? = null
    var relay: ServiceController<RelayService>? = null

    /** Intents meant for other apps (VLC, TiviMate, YouTube, home, settings), oldest first. */
    val otherApps = mutableListOf<Intent>()
    private val shown = mutableMapOf<String, String>()
    private var toastsShown = 0
    private var serviceStarts = 0

    init {
        shadowOf(app).checkActivities(true)
        addActivity(ComponentName("com.android.tv.home", "com.android.tv.home.HomeActivity"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        addActivity(ComponentName("com.android.settings", "com.android.settings.OverlaySettingsActivity"),
            IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply { addDataScheme("package") })
    }

    /** Sets the app's server to the backend, then opens MainActivity as the launcher does, with an optional setup code. */
    fun launch(setupCode: String? = null): TvHost {
        out("backend stand-in: ${backend.url}; Xtream stand-in: ${xtream.url}")
        Prefs(app).serverUrl = backend.url
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (setupCode != null) intent.putExtra("setup_code", setupCode)
        main = open(MainActivity::class.java, intent, R.id.statusText, R.id.friendInfoText, R.id.logText, R.id.playerToggleBtn)
        pump(0)
        return this
    }

    fun text(id: Int): String = main.get().findViewById<TextView>(id).text.toString()

    /** Runs one console line; false for quit. */
    fun handle(line: String): Boolean {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when {
            line.startsWith("{") -> if (!backend.send(line)) out("no TV connected")
            word == "quit" -> return false
            word == "type" -> main.get().findViewById<EditText>(R.id.codeInput).setText(rest)
            word == "click" -> main.get().findViewById<View>(app.resources.getIdentifier(rest, "id", app.packageName)).performClick()
            word == "key" -> key(rest)
            word == "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            word == "overlay" -> {
                ShadowSettings.setCanDrawOverlays(rest == "on")
                main.pause().resume()
            }
            word == "install" -> install(rest)
            else -> out("unknown command: $line")
        }
        pump(0)
        return true
    }

    /** Lets the main looper run for ms of its time, then prints the toasts, starts what the app asked for and prints changes. */
    fun pump(ms: Long) {
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(ms))
        val android = shadowOf(app)
        val toasts = android.shownToasts
        while (toastsShown < toasts.size) out("toast: " + ReflectionHelpers.getField<String>(Shadow.extract(toasts[toastsShown++]), "text"))
        while (true) startService(android.nextStartedService ?: break)
        while (true) startActivity(android.nextStartedActivity ?: break)
        player?.let { if (it.get().isFinishing) { it.pause().stop().destroy(); player = null; out("player closed") } }
        show("overlayPermBtn", visibility(main.get().findViewById(R.id.overlayPermBtn)))
        printPlayer()
    }

    /** Prints whether the player's HUD is shown, and whether it plays or is paused, at each change. */
    private fun printPlayer() {
        val activity = player?.get()
        if (activity == null) {
            shown.keys.removeAll(listOf("hudOverlay", "playback"))
            return
        }
        show("hudOverlay", visibility(activity.findViewById(R.id.hudOverlay)))
        val playback = activity.findViewById<PlayerView>(R.id.playerView).player ?: return
        if (playback.isPlaying) show("playback", "playing") else if (!playback.playWhenReady) show("playback", "paused")
    }

    /** Pumps in step with real time until the condition holds; false when the time runs out. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            if (System.nanoTime() > end) return false
            Thread.sleep(20)
            pump(20)
        }
        return true
    }

    fun shutdown() {
        relay?.destroy()
        backend.shutdown()
        xtream.shutdown()
    }

    private fun key(code: String) {
        val keyCode = code.toIntOrNull() ?: KeyEvent::class.java.getField("KEYCODE_" + code.removePrefix("KEYCODE_")).getInt(null)
        val activity = player?.get() ?: return out("no player open")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /** Installs an app with a launcher activity; VLC brings its video player, YouTube opens youtube.com watch links. */
    private fun install(pkg: String) {
        val main = ComponentName(pkg, "$pkg.MainActivity")
        addActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        when (pkg) {
            "org.videolan.vlc" -> addActivity(ComponentName(pkg, "$pkg.gui.video.VideoPlayerActivity"), IntentFilter(Intent.ACTION_VIEW, "video/*").apply {
                addDataScheme("http")
                addDataScheme("https")
            })
            "com.google.android.youtube.tv" -> addActivity(main, IntentFilter(Intent.ACTION_VIEW).apply {
                addDataScheme("https")
                addDataAuthority("www.youtube.com", null)
                addDataPath("/watch", PatternMatcher.PATTERN_LITERAL)
            })
        }
        out("installed $pkg")
    }

    private fun addActivity(component: ComponentName, filter: IntentFilter) {
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    private fun startService(intent: Intent) {
        out("start service: ${describe(intent)}")
        val controller = relay
        if (controller == null) {
            relay = Robolectric.buildService(RelayService::class.java, intent).create().startCommand(0, ++serviceStarts)
        } else {
            controller.withIntent(intent).startCommand(0, ++serviceStarts)
        }
    }

    private fun startActivity(intent: Intent) {
        out("start activity: ${describe(intent)}")
        when (intent.component?.className) {
            PlayerActivity::class.java.name -> {
                val open = player
                if (open != null) open.newIntent(intent) else player = open(PlayerActivity::class.java, intent, R.id.hudTitle, R.id.hudSubtitle)
            }
            MainActivity::class.java.name -> main.newIntent(intent)
            else -> otherApps.add(intent)
        }
    }

    private fun describe(intent: Intent) = listOfNotNull(
        intent.action?.let { "action=$it" },
        intent.component?.let { "component=${it.flattenToShortString()}" },
        intent.`package`?.let { "package=$it" },
        intent.data?.let { "data=$it" },
        intent.categories?.let { "categories=$it" },
    ).joinToString(" ")

    /** Creates the activity as Android does, printing the text of the views with these ids now and at every change. */
    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent, vararg ids: Int): ActivityController<T> {
        val controller = Robolectric.buildActivity(type, intent).create()
        watch(controller.get(), *ids)
        return controller.start().postCreate(null).resume().visible()
    }

    private fun watch(activity: android.app.Activity, vararg ids: Int) = ids.forEach { id ->
        val name = app.resources.getResourceEntryName(id)
        val view = activity.findViewById<TextView>(id)
        var shown = view.text.toString()
        out("$name: $shown")
        view.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: android.text.Editable?) {
                if (s.toString() != shown) out("$name: $s")
                shown = s.toString()
            }
        })
    }

    private fun visibility(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"

    /** Prints the state under its name when it changed. */
    private fun show(name: String, state: String) {
        if (shown.put(name, state) != state) out("$name: $state")
    }
}

/** Runs the console session on Robolectric; the start's entry is main() below. */
@RunWith(RobolectricTestRunner::class)
class TvSession {
    @Test
    fun run() {
        val host = TvHost().launch(System.getProperty("setup_code"))
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.add(it) }
            lines.add("quit")
        }
        var last = System.nanoTime()
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            if (!line.isNullOrEmpty() && !host.handle(line)) break
            val now = System.nanoTime()
            host.pump((now - last) / 1_000_000)
            last = now
        }
        host.shutdown()
    }
}

fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("setup_code", it) }
    val result = JUnitCore.runClasses(TvSession::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
