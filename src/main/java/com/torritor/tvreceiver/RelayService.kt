/*
 * Runs as a foreground Android service that keeps one WebSocket open to the paired server and acts
 * on the JSON messages it receives. onCreate posts the notification, then starts a watchdog loop
 * that connects whenever the device is paired and no socket exists, and a loop that pulls remote
 * settings every 15 minutes. Inbound messages go through handleServerMessage: Xtream query and
 * fetch requests run in coroutines and answer with an "xtream_result", while "command" messages
 * drive playback, volume and app launches and answer with an "ack", often followed by a heartbeat
 * state message. The webSocket field, backoffMs and the companion connected flag are shared by the
 * listener callbacks, the coroutines and onStartCommand.
 */
package com.torritor.tvreceiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class RelayService : Service() {
    companion object {
        /**
         * Broadcast by notifyStatusUi, limited to this app's package, whenever the connection
         * state or the stored settings change.
         */
        const val ACTION_STATUS_CHANGED = "com.torritor.tvreceiver.STATUS_CHANGED"
        const val CHANNEL_ID = "torritor_relay"
        /**
         * Held in the companion so isWsConnected reads it from anywhere in the process; set true
         * in onOpen and false on disconnect and in onDestroy.
         */
        private var connected = false
        fun isWsConnected() = connected
    }

    /**
     * SupervisorJob means one failed child does not cancel the other coroutines in this scope; IO
     * suits the blocking HTTP call and the query work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A ping every 25 seconds keeps the socket alive, and a read timeout of 0 disables the timeout
     * so an idle socket is not dropped; the same client serves the blocking config request.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * The socket in use, or null when none is open or connecting; handleDisconnect compares
     * callbacks against it by identity.
     */
    private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    private var configJob: Job? = null
    /**
     * Starts at 2 s and doubles after each disconnect up to 30 s (2, 4, 8, 16, 30); onOpen resets
     * it to 2 s and RECONNECT sets it to 1 s.
     */
    private var backoffMs = 2_000L
    /**
     * Reported as nowPlaying.title in state messages; "play" sets it and "stop" clears it.
     */
    private var currentTitle = ""

    override fun onCreate() {
        super.onCreate()
        // The notification is posted before the loops start, so the service is in the foreground
        // before any connection work begins.
        startForegroundSafe()
        connectLoop()
        startConfigRefreshLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The old socket is nulled before connectNow, so when its cancelled call fails,
        // handleDisconnect no longer matches it and schedules no extra retry.
        if (intent?.action == "RECONNECT") {
            webSocket?.cancel()
            webSocket = null
            backoffMs = 1_000L
            connectNow()
        }
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // restarts both loops.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // 1000 is the normal-closure code; scope.cancel below also drops any pending retry.
        webSocket?.close(1000, "Service stopped")
        connected = false
        scope.cancel()
        super.onDestroy()
    }

    private fun startForegroundSafe() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, and the builder variant chosen below
        // follows the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        val pending = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }).setContentTitle("TorriTor TV Hub")
            .setContentText("Connected to remote phone control")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pending)
            .build()
        // The id 101 identifies this notification for as long as the service stays in the
        // foreground.
        startForeground(101, notif)
    }

    /**
     * Watchdog polled every 5 s; it picks up a pairing made after the service started and covers
     * any gap the backoff retry leaves.
     */
    private fun connectLoop() {
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            while (isActive) {
                val prefs = Prefs(this@RelayService)
                // connectNow assigns webSocket right away, before the socket opens, so this check
                // does not start a second connect while one is pending.
                if (prefs.isPaired() && webSocket == null) connectNow()
                delay(5_000)
            }
        }
    }

    private fun connectNow() {
        val prefs = Prefs(this)
        if (!prefs.isPaired()) return
        val wsBase = prefs.serverUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        // Each value is URL-encoded so spaces or "&" in an id or name cannot break the query
        // string; a space becomes "+".
        val url = "$wsBase/api/tv/ws?friendId=${URLEncoder.encode(prefs.friendId, "UTF-8")}&token=${URLEncoder.encode(prefs.tvToken, "UTF-8")}&deviceId=${URLEncoder.encode(prefs.deviceId, "UTF-8")}&deviceName=${URLEncoder.encode(prefs.deviceName, "UTF-8")}"
        val req = Request.Builder().url(url).build()
        val listener = object : WebSocketListener() {
            // These callbacks run on OkHttp's threads, not the main thread.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
                backoffMs = 2_000L
                // A "hello" state message is sent first so the server gets device, volume and
                // player mode as soon as the socket opens.
                sendState(webSocket, type = "hello")
                notifyStatusUi()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleServerMessage(webSocket, text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handleDisconnect(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handleDisconnect(webSocket)
            }
        }
        webSocket = client.newWebSocket(req, listener)
    }

    private fun handleDisconnect(ws: WebSocket) {
        // onClosed and onFailure can both fire, and sockets replaced by RECONNECT still report;
        // only the first call for the current socket gets through, which prevents doubled retries.
        if (webSocket !== ws) return
        webSocket = null
        connected = false
        notifyStatusUi()
        // Waits the current backoff and then doubles it: after three quick failures the waits are
        // 2, 4 and 8 s. It re-checks for null because the watchdog or RECONNECT may already have
        // connected.
        scope.launch {
            delay(backoffMs)
            backoffMs = minOf(backoffMs * 2, 30_000L)
            if (webSocket == null) connectNow()
        }
    }

    private fun handleServerMessage(ws: WebSocket, text: String) {
        // Text that is not a JSON object is dropped without a reply.
        val msg = try { JSONObject(text) } catch (_: Exception) { return }
        val msgType = msg.optString("type")
        val msgId = msg.optString("id")
        if (msgType == "xtream_vod_query") {
            // Runs in a coroutine so the listener thread is not blocked. The reply echoes the
            // request id and reports any thrown exception as ok=false with its message.
            scope.launch {
                val servers = msg.optJSONArray("servers") ?: JSONArray()
                // A missing array gives an empty list, and blank entries are dropped.
                val serverList = (0 until servers.length()).mapNotNull { servers.optString(it).takeIf(String::isNotBlank) }
                val reply = JSONObject().apply {
                    put("type", "xtream_result")
                    put("id", msgId)
                }
                try {
                    val result = VodSearchEngine.query(
                        servers = serverList,
                        username = msg.optString("username"),
                        password = msg.optString("password"),
                        vtype = msg.optString("vtype", "movie"),
                        categoryId = msg.optString("categoryId", ""),
                        lang = msg.optString("lang", "all"),
                        q = msg.optString("q", ""),
                        limit = msg.optInt("limit", 100)
                    )
                    reply.put("ok", true)
                    // The first element of the returned pair goes into "server" and the second
                    // into "data".
                    reply.put("server", result.first)
                    reply.put("data", result.second)
                } catch (e: Exception) {
                    reply.put("ok", false)
                    reply.put("error", e.message ?: "VOD search failed")
                }
                ws.send(reply.toString())
            }
            return
        }
        if (msgType == "xtream_fetch") {
            scope.launch {
                val servers = msg.optJSONArray("servers") ?: JSONArray()
                val serverList = (0 until servers.length()).mapNotNull { servers.optString(it).takeIf(String::isNotBlank) }
                val outcome = XtreamSyncer.fetchWithFailover(
                    servers = serverList,
                    username = msg.optString("username"),
                    password = msg.optString("password"),
                    action = msg.optString("action"),
                    extraParams = msg.optString("extraParams")
                )
                val reply = JSONObject().apply {
                    put("type", "xtream_result")
                    put("id", msgId)
                    put("ok", outcome.ok)
                    put("server", outcome.server)
                }
                if (outcome.ok) {
                    // The text is embedded as real JSON when it parses: "[1,2]" becomes an array,
                    // while "[broken" or "abc" is sent as a plain string.
                    val trimmed = outcome.dataText.trim()
                    when {
                        trimmed.startsWith("[") -> reply.put("data", try { JSONArray(trimmed) } catch (_: Exception) { outcome.dataText })
                        trimmed.startsWith("{") -> reply.put("data", try { JSONObject(trimmed) } catch (_: Exception) { outcome.dataText })
                        else -> reply.put("data", outcome.dataText)
                    }
                } else {
                    reply.put("error", outcome.error)
                }
                ws.send(reply.toString())
            }
            return
        }
        // Any other message type is ignored without an ack.
        if (msgType != "command") return
        val action = msg.optString("action")
        val cmdId = msg.optString("id")
        val prefs = Prefs(this)
        when (action) {
            "sync_catalog" -> scope.launch {
                val (ok, msgText) = XtreamSyncer.syncToCloud(this@RelayService)
                sendAck(ws, cmdId, ok, msgText)
            }
            "set_player_mode" -> {
                // A missing value stores "builtin"; the heartbeat then reports the new mode to the
                // server.
                prefs.playerMode = msg.optString("value", "builtin")
                notifyStatusUi()
                sendState(ws, type = "heartbeat")
                sendAck(ws, cmdId, true, "Player mode: ${prefs.playerMode}")
            }
            "play" -> {
                val urlsArr = msg.optJSONArray("urls") ?: JSONArray()
                val urls = (0 until urlsArr.length()).mapNotNull { urlsArr.optString(it).takeIf { v -> v.isNotBlank() } }
                val title = msg.optString("title", "Stream")
                // When the message names no player, the stored player mode is used.
                val player = msg.optString("player", prefs.playerMode)
                currentTitle = title
                // If VLC mode is requested, try to launch VLC first.
                val canDrawOverlays = Settings.canDrawOverlays(this)
                val actualPlayer: String
                // VLC is tried only when requested; a blank first URL or a failed launch falls
                // through to the built-in player.
                if (player == "vlc" && launchVlc(urls.firstOrNull().orEmpty(), title)) {
                    actualPlayer = "vlc"
                } else {
                    // Hand the stream to an open PlayerActivity by broadcast and also bring it to the front
                    sendBroadcast(Intent(PlayerActivity.ACTION_CONTROL)
                        .setPackage(packageName)
                        .putExtra("cmd", "play_new")
                        .putStringArrayListExtra("urls", ArrayList(urls))
                        .putExtra("title", title))
                    val playerIntent = Intent(this, PlayerActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        putStringArrayListExtra("urls", ArrayList(urls))
                        putExtra("title", title)
                    }
                    startActivity(playerIntent)
                    actualPlayer = "builtin"
                }
                // The hint is appended whenever overlay permission is missing, even when the
                // built-in player was chosen.
                val overlayHint = if (!canDrawOverlays) " (grant Display Over Other Apps to switch channels while VLC is open)" else ""
                // The extra map adds a "player" key to the ack.
                sendAck(ws, cmdId, true, "Playing in $actualPlayer$overlayHint", mapOf("player" to actualPlayer))
                sendState(ws, type = "heartbeat")
            }
            "play_pause" -> {
                sendBroadcast(Intent(PlayerActivity.ACTION_CONTROL).setPackage(packageName).putExtra("cmd", "play_pause"))
                sendAck(ws, cmdId, true, "Toggled Play/Pause")
            }
            "stop" -> {
                // Cleared first so the heartbeat sent after this reports an empty title.
                currentTitle = ""
                sendBroadcast(Intent(PlayerActivity.ACTION_CONTROL).setPackage(packageName).putExtra("cmd", "stop"))
                // Return to the home screen
                startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                sendAck(ws, cmdId, true, "Stopped")
                sendState(ws, type = "heartbeat")
            }
            "back" -> {
                sendAck(ws, cmdId, true, "Back sent")
            }
            "home" -> {
                startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                sendAck(ws, cmdId, true, "Went Home")
            }
            "vol_up", "vol_down", "vol_set", "mute" -> {
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                when (action) {
                    "vol_up" -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                    "vol_down" -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                    "mute" -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
                    "vol_set" -> {
                        // Values outside 0..100 are clamped, so 150 becomes 100. With max 15 and
                        // target 50, 15*50/100 is 7 after integer division.
                        val target = msg.optInt("value", 50).coerceIn(0, 100)
                        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, max * target / 100, AudioManager.FLAG_SHOW_UI)
                    }
                }
                sendAck(ws, cmdId, true, "Volume updated")
                sendState(ws, type = "heartbeat")
            }
            "open_vlc" -> {
                // False only when the package has no launch intent.
                val launched = launchPackage("org.videolan.vlc")
                sendAck(ws, cmdId, launched, if (launched) "Opened VLC" else "VLC is not installed on this TV")
            }
            "open_tivimate" -> {
                val launched = launchPackage("ar.tvplayer.tv")
                sendAck(ws, cmdId, launched, if (launched) "Opened TiviMate" else "TiviMate is not installed on this TV")
            }
            "open_youtube" -> {
                val videoId = msg.optString("value", "").trim()
                // The id is trimmed and inserted as is; an empty id still opens the watch URL with
                // an empty v.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$videoId")).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                try {
                    startActivity(intent)
                    sendAck(ws, cmdId, true, "Opened YouTube")
                } catch (_: Exception) {
                    sendAck(ws, cmdId, false, "Could not open YouTube")
                }
            }
            else -> sendAck(ws, cmdId, false, "Unknown action: $action")
        }
    }

    private fun launchPackage(pkg: String): Boolean {
        // Returns null when the package is missing or has no launchable activity; exceptions from
        // startActivity are not caught here.
        val intent = packageManager.getLaunchIntentForPackage(pkg) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        return true
    }

    /**
     * Launch VLC directly with the stream URL.
     * Uses the explicit VLC activity component first, then an intent aimed at the VLC package.
     * Returns false (after a toast) if neither can be started.
     */
    private fun launchVlc(url: String, title: String): Boolean {
        // A blank URL returns false without a toast, so the caller quietly uses the built-in
        // player.
        if (url.isBlank()) return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setComponent(ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"))
                setDataAndType(Uri.parse(url), "video/*")
                putExtra("title", title)
                putExtra("from_start", true)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // VLC explicit component not found — try implicit intent with vlc package
            try {
                val fallback = Intent(Intent.ACTION_VIEW).apply {
                    setPackage("org.videolan.vlc")
                    setDataAndType(Uri.parse(url), "video/*")
                    putExtra("title", title)
                    putExtra("from_start", true)
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                }
                startActivity(fallback)
                true
            } catch (_: Exception) {
                // VLC not installed — show toast and fall back to built-in
                scope.launch(Dispatchers.Main) {
                    Toast.makeText(this@RelayService, "VLC not installed — using Built-in Player", Toast.LENGTH_SHORT).show()
                }
                false
            }
        } catch (_: Exception) {
            scope.launch(Dispatchers.Main) {
                Toast.makeText(this@RelayService, "VLC not installed — using Built-in Player", Toast.LENGTH_SHORT).show()
            }
            false
        }
    }

    /**
     * On failure the message is also copied into "error"; keys in extra are written last and can
     * overwrite the fixed fields.
     */
    private fun sendAck(ws: WebSocket, id: String, ok: Boolean, output: String, extra: Map<String, String> = emptyMap()) {
        val ack = JSONObject().apply {
            put("type", "ack")
            put("id", id)
            put("ok", ok)
            put("output", output)
            if (!ok) put("error", output)
            extra.forEach { (k, v) -> put(k, v) }
        }
        ws.send(ack.toString())
    }

    private fun sendState(ws: WebSocket, type: String = "heartbeat") {
        val prefs = Prefs(this)
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Clamped to at least 1 so the percentage below never divides by zero.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // A level of 7 out of 15 reports 46, because 700/15 is truncated.
        val volume = current * 100 / max
        val muted = am.isStreamMute(AudioManager.STREAM_MUSIC)
        val state = JSONObject().apply {
            put("type", type)
            put("deviceId", prefs.deviceId)
            put("deviceName", prefs.deviceName)
            put("playerMode", prefs.playerMode)
            put("volume", volume)
            put("muted", muted)
            put("nowPlaying", JSONObject().apply { put("title", currentTitle); })
        }
        ws.send(state.toString())
    }

    /**
     * The first refresh runs at once, then every 15 minutes (900,000 ms), until the scope is
     * cancelled.
     */
    private fun startConfigRefreshLoop() {
        configJob?.cancel()
        configJob = scope.launch {
            while (isActive) {
                refreshRemoteConfig()
                delay(15 * 60 * 1000L)
            }
        }
    }

    private fun refreshRemoteConfig() {
        val prefs = Prefs(this)
        if (!prefs.isPaired()) return
        try {
            // Here the credentials travel as headers, while the WebSocket URL carries them as
            // query parameters.
            val req = Request.Builder().url("${prefs.serverUrl}/api/tv/config")
                .addHeader("X-Friend-Id", prefs.friendId)
                .addHeader("X-TV-Token", prefs.tvToken)
                .build()
            // A blocking call, run on the IO dispatcher; use closes the response on every path.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val data = JSONObject(resp.body?.string() ?: "{}")
                if (!data.optBoolean("ok")) return
                val servers = data.optJSONArray("servers") ?: JSONArray()
                val list = mutableListOf<String>()
                for (i in 0 until servers.length()) {
                    servers.optString(i).takeIf { it.isNotBlank() }?.let { list.add(it) }
                }
                // An empty or missing server list keeps the stored one, and each optString default
                // keeps the old value when its key is absent.
                if (list.isNotEmpty()) prefs.servers = list
                prefs.username = data.optString("username", prefs.username)
                prefs.password = data.optString("password", prefs.password)
                prefs.epgUrl = data.optString("epgUrl", prefs.epgUrl)
                prefs.playerMode = data.optString("playerMode", prefs.playerMode)
                notifyStatusUi()
            }
        } catch (_: Exception) {}
    }

    // Tell the UI inside this app that the connection status changed.
    private fun notifyStatusUi() {
        sendBroadcast(Intent(ACTION_STATUS_CHANGED).setPackage(packageName))
    }
}
