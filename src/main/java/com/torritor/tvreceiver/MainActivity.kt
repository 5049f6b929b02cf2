/*
 * Runs the TV receiver's main screen, which pairs the TV with a setup code, shows pairing and
 * connection status, and starts the background relay service. A pairing code can come from the
 * text field or from a "setup_code" intent extra; pairWithCode posts it to the server on an IO
 * coroutine, stores the returned credentials in Prefs, refreshes the screen, restarts the relay
 * service, and then runs a channel sync. Status broadcasts from RelayService and every onResume
 * call refreshUi, which rebuilds the labels from Prefs, so Prefs is the shared state that the
 * screen reads back.
 */
package com.torritor.tvreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Shared by the pairing request and internal to the module, so one client and its connection
     * pool serve all calls.
     */
    internal val http = OkHttpClient.Builder().build()
    /**
     * Launched work resumes on the main thread by default, and each network call switches to
     * Dispatchers.IO itself.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    private lateinit var statusText: TextView
    private lateinit var friendInfoText: TextView
    private lateinit var codeInput: EditText
    private lateinit var pairBtn: Button
    private lateinit var playerToggleBtn: Button
    private lateinit var syncBtn: Button
    private lateinit var openTivimateBtn: Button
    private lateinit var openVlcBtn: Button
    private lateinit var overlayPermBtn: Button
    private lateinit var logText: TextView

    companion object {
        @JvmStatic
        fun onPairClick(activity: MainActivity, view: View) = with(activity) {
            // Input is normalised before pairing, so " ab12 " is sent as "AB12", and a blank field
            // does nothing.
            val code = codeInput.text.toString().trim().uppercase()
            if (code.isNotBlank()) pairWithCode(code)
        }

        @JvmStatic
        fun onPlayerToggleClick(activity: MainActivity, view: View) = with(activity) {
            val prefs = Prefs(activity)
            // Any stored value other than "vlc", including an unset one, switches to "vlc"; only
            // "vlc" switches back to "builtin".
            prefs.playerMode = if (prefs.playerMode == "vlc") "builtin" else "vlc"
            refreshUi()
            // Restarts the relay service with the reconnect action after the mode changes.
            startRelayService(true)
        }

        @JvmStatic
        fun onSyncClick(activity: MainActivity, view: View) = with(activity) {
            log("Syncing channels directly from TV home Wi-Fi...")
            // The sync runs off the main thread, and its result is posted back to Main because log
            // writes to a view.
            scope.launch(Dispatchers.IO) {
                val (ok, msg) = XtreamSyncer.syncToCloud(activity)
                withContext(Dispatchers.Main) {
                    log(if (ok) "OK: " + msg else "ERR: " + msg)
                }
            }
        }

        @JvmStatic
        fun onOpenTivimateClick(activity: MainActivity, view: View) = with(activity) {
            // Launches the app with this package name if one is installed; otherwise it only logs
            // a message.
            val intent = packageManager.getLaunchIntentForPackage("ar.tvplayer.tv")
            if (intent != null) {
                startActivity(intent)
            } else {
                log("TiviMate is not installed on this TV yet.")
            }
        }

        @JvmStatic
        fun onOpenVlcClick(activity: MainActivity, view: View) = with(activity) {
            val intent = packageManager.getLaunchIntentForPackage("org.videolan.vlc")
            if (intent != null) {
                startActivity(intent)
            } else {
                log("VLC is not installed on this TV yet.")
            }
        }

        @JvmStatic
        fun onOverlayPermClick(activity: MainActivity, view: View) = with(activity) {
            // Open the Special Overlay Permission settings for this app
            try {
                // Opens the overlay permission screen for this package; if the device has no
                // handler and startActivity throws, the manual menu path is shown instead.
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
                    android.net.Uri.parse("package:" + packageName))
                startActivity(intent)
            } catch (e: Exception) {
                log("Open TV Settings -> Apps -> Special app access -> Display over other apps -> TorriTor TV.")
            }
        }
    }

    /**
     * Any status broadcast rebuilds the whole screen; the intent's contents are not read.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshUi()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        friendInfoText = findViewById(R.id.friendInfoText)
        codeInput = findViewById(R.id.codeInput)
        pairBtn = findViewById(R.id.pairBtn)
        playerToggleBtn = findViewById(R.id.playerToggleBtn)
        syncBtn = findViewById(R.id.syncBtn)
        openTivimateBtn = findViewById(R.id.openTivimateBtn)
        openVlcBtn = findViewById(R.id.openVlcBtn)
        overlayPermBtn = findViewById(R.id.overlayPermBtn)
        logText = findViewById(R.id.logText)

        // Each listener gets this activity and the button's zero-based position in this list, so
        // syncBtn is index 2.
        listOf(pairBtn, playerToggleBtn, syncBtn, openTivimateBtn, openVlcBtn, overlayPermBtn)
            .forEachIndexed { i, button -> button.setOnClickListener(ButtonClickListener(this, i)) }

        val filter = IntentFilter(RelayService.ACTION_STATUS_CHANGED)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is registered as not exported, so broadcasts from
            // other apps cannot reach it.
            ContextCompat.registerReceiver(this, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(statusReceiver, filter)
        }

        // Runs before refreshUi, so a code from the launch intent fills the field first and
        // refreshUi leaves it alone.
        handleIntent(intent)
        refreshUi()

        if (Prefs(this).isPaired) {
            // Already paired from an earlier run, so the service starts without the reconnect
            // action.
            startRelayService(false)
        }
    }

    override fun onDestroy() {
        // Exceptions from unregistering are swallowed, so teardown continues even if the receiver
        // is no longer registered.
        try { unregisterReceiver(statusReceiver) } catch (e: Exception) {}
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls return this one rather than the
        // first launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    private fun handleIntent(intent: Intent) {
        val prefs = Prefs(this)
        val urlParam = intent.getStringExtra("server_url")
        // The server URL override is applied only when the app is built as debuggable; otherwise
        // the extra is ignored.
        if (!urlParam.isNullOrBlank() && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            prefs.serverUrl = urlParam
        }
        val codeParam = intent.getStringExtra("setup_code")
        if (!codeParam.isNullOrBlank()) {
            codeInput.setText(codeParam.uppercase())
            // Pairing starts again each time an intent carrying a setup code arrives, even if this
            // TV is already paired.
            pairWithCode(codeParam.uppercase())
        }
    }

    private fun refreshUi() {
        val prefs = Prefs(this)
        // Restores the saved code only into an empty field, so text the user has typed is never
        // overwritten.
        if (prefs.setupCode.isNotBlank() && codeInput.text.isNullOrBlank()) {
            codeInput.setText(prefs.setupCode)
        }
        playerToggleBtn.text = if (prefs.playerMode == "vlc") "Player: VLC" else "Player: Built-in"

        // Overlay Permission status
        val canDraw = android.provider.Settings.canDrawOverlays(this)
        // The permission button hides once overlays are allowed, and onResume re-checks when the
        // user comes back from settings.
        overlayPermBtn.visibility = if (canDraw) View.GONE else View.VISIBLE
        val overlayStatus = if (canDraw) {
            "Background Switch: OK"
        } else {
            "Background Switch: Needs Overlay Permission"
        }

        if (!prefs.isPaired) {
            statusText.text = "Status: Not Paired"
            friendInfoText.text = "Enter your Setup Code or push from TorriTor Provisioner. • $overlayStatus"
        } else {
            // Online status is read from RelayService when the screen refreshes; the status
            // broadcast triggers that refresh.
            val wsOnline = RelayService.isWsConnected()
            statusText.text = if (wsOnline) "Status: ● Online & Ready" else "Status: Connecting to Cloud..."
            friendInfoText.text = "Friend: ${prefs.friendName} (${prefs.setupCode}) • ${prefs.servers.size} server(s) • $overlayStatus"
        }
    }

    /**
     * Replaces the previous message rather than appending, and it touches a view, so it must be
     * called on the main thread.
     */
    internal fun log(s: String) {
        logText.text = s
    }

    private fun pairWithCode(code: String) {
        val prefs = Prefs(this)
        log("Pairing TV with Setup Code $code...")
        scope.launch(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("code", code)
                    put("deviceId", prefs.deviceId)
                    put("deviceName", prefs.deviceName)
                }
                val req = Request.Builder()
                    .url(prefs.serverUrl + "/api/tv/pair")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                
                http.newCall(req).execute().use { resp ->
                    val txt = resp.body?.string() ?: "{}"
                    val json = JSONObject(txt)
                    // Both checks must pass: a 200 reply of {"ok":false,"error":"bad code"} logs
                    // "Pair failed: bad code".
                    if (!resp.isSuccessful || !json.optBoolean("ok", false)) {
                        withContext(Dispatchers.Main) {
                            log("Pair failed: " + json.optString("error", "HTTP " + resp.code))
                        }
                        return@launch
                    }
                    
                    // Save Friend Credentials
                    prefs.setupCode = json.optString("code", code)
                    // Fields missing from the reply are stored as empty strings, because optString
                    // returns "" by default.
                    prefs.friendId = json.optString("friendId")
                    prefs.friendName = json.optString("name")
                    prefs.tvToken = json.optString("tvToken")
                    prefs.username = json.optString("username")
                    prefs.password = json.optString("password")
                    prefs.epgUrl = json.optString("epgUrl")
                    // The server's player mode replaces any local toggle choice, defaulting to
                    // "builtin" when absent.
                    prefs.playerMode = json.optString("playerMode", "builtin")
                    
                    val serversArr = json.optJSONArray("servers") ?: JSONArray()
                    val serversList = mutableListOf<String>()
                    // Blank entries are dropped, so ["a","","b"] stores two servers, and a missing
                    // array stores none.
                    for (i in 0 until serversArr.length()) {
                        val s = serversArr.optString(i)
                        if (!s.isNullOrBlank()) serversList.add(s)
                    }
                    prefs.servers = serversList
                
                    // The screen and service are updated before the sync starts, so the TV shows
                    // as paired even while the sync is still running.
                    withContext(Dispatchers.Main) {
                        refreshUi()
                        startRelayService(true)
                        log("Paired as ${prefs.friendName}! Syncing channels...")
                    }
                
                    // Trigger immediate Xtream Syncer
                    val (ok, msg) = XtreamSyncer.syncToCloud(this@MainActivity)
                    // Pairing still counts as done when the sync fails; only the message changes,
                    // to "Paired! (<reason>)".
                    withContext(Dispatchers.Main) {
                        log(if (ok) "Ready! $msg" else "Paired! ($msg)")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Any exception above, including a JSON parse failure, ends up here with its
                    // message.
                    log("Network error pairing: ${e.message}")
                }
            }
        }
    }

    internal fun startRelayService(reconnect: Boolean) {
        val svcIntent = Intent(this, RelayService::class.java)
        if (reconnect) {
            // The reconnect action is the only thing that tells the service this start follows a
            // change.
            svcIntent.action = "RECONNECT"
            }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From API 26 the service is started as a foreground service; older versions use a
            // plain startService.
            ContextCompat.startForegroundService(this, svcIntent)
        } else {
            startService(svcIntent)
        }
    }
}
