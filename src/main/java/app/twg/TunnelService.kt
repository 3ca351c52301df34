package app.twg

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Owns the tunnel and the "connected" notification. It is a START_STICKY
 * foreground service, so the system brings it back if it is killed while the
 * user still wants to be connected — on boot too, when "Always-on VPN"
 * starts it with the VpnService interface action.
 */
class TunnelService : VpnService() {

    /** The underlying network of the current tunnel, replaced on roam. */
    @Volatile
    private var underlay: Network? = null
    private var connectivity: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var reconnectAfterUnderlayChange: Job? = null
    private var work: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Locales.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        watchUnderlay()
    }

    override fun onDestroy() {
        try {
            networkCallback?.let { connectivity?.unregisterNetworkCallback(it) }
        } catch (e: Exception) {
        }
        networkCallback = null
        connectivity = null
        scope.cancel()
        instance = null
        super.onDestroy()
    }

    /**
     * Notes which network carries the tunnel's traffic and reconnects the
     * core at once when it changes.
     */
    private fun watchUnderlay() {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return
        connectivity = manager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateUnderlay(network)
            }

            override fun onLost(network: Network) {
                if (underlay != network) return
                updateUnderlay(manager.activeNetwork?.takeIf { it != network })
            }
        }
        networkCallback = callback
        try {
            manager.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            networkCallback = null
        }
    }

    @Synchronized
    private fun updateUnderlay(network: Network?) {
        if (underlay == network) return
        underlay = network
        try {
            setUnderlyingNetworks(network?.let { arrayOf(it) })
        } catch (e: Exception) {
        }
        reconnectAfterUnderlayChange?.cancel()
        reconnectAfterUnderlayChange = scope.launch {
            delay(300)
            Core.call("reconnect")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopByUser()
                return START_NOT_STICKY
            }

            ACTION_START -> {
                // The prepared ruleset and the request travel with the start
                // command itself.
                val prepared = intent.getStringExtra(EXTRA_PREPARED)
                val request = ConnectionRequest.fromJson(intent.getStringExtra(EXTRA_REQUEST))
                if (prepared == null || request == null) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                goForeground(phase = "connecting")
                remember(request)
                val old = work
                work?.cancel()
                work = scope.launch {
                    // Reset once the old loop, which uses them, has ended.
                    old?.join()
                    nodeMoves = 0
                    failedNodes.clear()
                    if (establish(prepared, request)) watch(request)
                }
                return START_STICKY
            }

            ACTION_SWITCH -> {
                val requested = intent.getStringExtra(EXTRA_NODE)
                if (requested != null && work?.isActive == true) {
                    switchTo = requested
                }
                return START_STICKY
            }
        }

        val alwaysOn = intent?.action == SERVICE_INTERFACE
        if (intent == null && !wasActive(this)) {
            // A sticky restart after the user had disconnected.
            stopSelf()
            return START_NOT_STICKY
        }

        // Promote immediately (the system requires it within a few seconds),
        // then connect with the remembered settings.
        goForeground(phase = "connecting")
        if (work?.isActive != true) {
            val request = ConnectionRequest.fromJson(
                prefs(this).getString("request", null),
            ) ?: ConnectionRequest.fromSettings(Settings(this))
            remember(request)
            work = scope.launch { connectOnOwn(request, alwaysOn) }
        }
        return START_STICKY
    }

    /** The user or another VPN took the tunnel over. */
    override fun onRevoke() = stopByUser()

    private fun remember(request: ConnectionRequest) {
        prefs(this).edit()
            .putString("request", request.toJson())
            .putBoolean("active", true)
            .apply()
    }

    private fun stopByUser() {
        work?.cancel()
        unusable = false
        // Cleared before the teardown, so a sticky restart never finds it set.
        prefs(this).edit().putBoolean("active", false).apply()
        thread { Core.stop() }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Connect on our own — the restart / always-on path. It retries briefly
     * for transient failures and ends with a reason when it cannot.
     */
    private suspend fun connectOnOwn(request: ConnectionRequest, alwaysOn: Boolean) {
        // A session that is already running is watched as it is.
        when (Core.status()["phase"]?.jsonPrimitive?.contentOrNull) {
            "connecting", "connected", "reconnecting" -> {
                watch(request)
                return
            }
            // Left over from an earlier session.
            "prepared", "ended" -> Core.stop()
        }

        if (VpnService.prepare(this) != null) {
            end(Ending.VPN_PERMISSION)
            return
        }

        var attempt = 0
        while (true) {
            Connection.ensureSignedIn()
            val result = Connection.prepare(request)
            val code = Errors.getCode(result)
            if (code == null) {
                if (establish(result.toString(), request)) watch(request)
                return
            }
            val transient = code == "network" || code == "connect_failed" ||
                code == "too_many_requests"
            if (transient && attempt < RETRY_DELAYS_MS.size) {
                notifyPhase("reconnecting")
                delay(RETRY_DELAYS_MS[attempt++])
                // Stopped or disabled meanwhile: give up quietly.
                if (!alwaysOn && !wasActive(this)) return
                continue
            }
            end(Ending.fromCode(code), code)
            return
        }
    }

    /** Builds the VPN interface, hands it to the core, and runs the engine. */
    private fun establish(prepared: String, request: ConnectionRequest): Boolean {
        val conn = try {
            Core.json.parseToJsonElement(prepared) as JsonObject
        } catch (e: Exception) {
            null
        }
        val fd = conn?.let { build(it, request.excludedApps, request.includedApps) }
        if (fd == null) {
            Core.stop()
            // A lost VPN consent is reported as such.
            end(if (VpnService.prepare(this) != null) Ending.VPN_PERMISSION else "")
            return false
        }
        val run = Core.run(fd)
        if (Errors.getCode(run) != null) {
            Core.stop()
            end(Ending.ERROR, Errors.getCode(run))
            return false
        }
        return true
    }

    /**
     * Tun parameters from the control plane, plus the split-tunnel rules,
     * returned as a detached fd the engine owns.
     */
    private fun build(
        config: JsonObject,
        excludedApps: List<String>,
        includedApps: List<String>,
    ): Int? {
        return try {
            val builder = Builder().setSession(getString(R.string.app_name))

            val stringList = { key: String ->
                (config[key] as? JsonArray)
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList()
            }
            val mtu = config[""]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 1280
            builder.setMtu(mtu)
            for (address in stringList("addresses")) {
                val parts = address.split(*charArrayOf())
                builder.addAddress(parts[0], parts[1].toInt())
            }
            for (route in stringList("routes") + stringList("blocked")) {
                val parts = route.split(*charArrayOf())
                builder.addRoute(parts[0], parts[1].toInt())
            }
            for (dns in stringList("dns")) builder.addDnsServer(dns)

            if (includedApps.isNotEmpty()) {
                // Tunnel only these. If none of them could be added, only
                // this app is excluded.
                var listed = false
                for (pkg in includedApps) {
                    listed = addApp(pkg) { builder.addAllowedApplication(it) } || listed
                }
                if (!listed) builder.addDisallowedApplication(packageName)
            } else {
                for (pkg in excludedApps) {
                    addApp(pkg) { builder.addDisallowedApplication(it) }
                }
            }
            builder.setBlocking(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }
            val fd = builder.establish() ?: return null
            try {
                setUnderlyingNetworks(underlay?.let { arrayOf(it) })
            } catch (e: Exception) {
            }
            fd.detachFd()
        } catch (e: Exception) {
            null
        }
    }

    private fun addApp(pkg: String, add: (String) -> Unit): Boolean =
        try {
            add(pkg)
            true
        } catch (e: Exception) {
            false // uninstalled, already disallowed, or not allowed
        }

    /**
     * Polls the session: follows a node the user picked, rejoins a session
     * rejected with "retry", and when nothing gets through the line, walks
     * to another node or disconnects.
     *
     * The probe runs detached and is polled for, so every other step keeps
     * ticking while it is under way.
     */
    private suspend fun watch(initial: ConnectionRequest) {
        var r = initial
        var rejoins = 0
        var t = Tending()
        unusable = false
        while (scope.isActive) {
            // A node the user picked comes first.
            val picked = switchTo
            if (picked != null) {
                switchTo = null
                if (picked != r.nodeId) {
                    Telemetry.record(
                        "node_switch",
                        mapOf("from" to r.nodeId, "" to picked, "reason" to "user"),
                    )
                    r = ConnectionRequest.fromSettings(Settings(this), picked)
                    remember(r)
                    nodeMoves = 0
                    rejoins = 0
                    failedNodes.clear()
                    Core.stop()
                    notifyPhase("reconnecting")
                    Connection.awaitIdle()
                    val next = Connection.prepare(r)
                    t = Tending() // a fresh line starts with a clean slate
                    unusable = false // the old line's state is not the new one's
                    if (Errors.getCode(next) != null || !establish(next.toString(), r)) {
                        if (Errors.getCode(next) != null) {
                            end(Ending.fromCode(Errors.getCode(next)), Errors.getCode(next))
                        }
                        return
                    }
                    continue
                }
            }

            val status = Core.status()
            val phase = status["phase"]?.jsonPrimitive?.contentOrNull ?: "idle"
            if (phase == "ended") {
                val reason = Core.call("why_rejected")["reason"]?.jsonPrimitive
                    ?.contentOrNull ?: "error"
                Core.stop()
                if (reason == "retry" && rejoins < MAX_REJOINS) {
                    rejoins++
                    notifyPhase("reconnecting")
                    Connection.awaitIdle()
                    val next = Connection.prepare(r)
                    t = Tending() // a fresh line starts with a clean slate
                    unusable = false // the old line's state is not the new one's
                    if (Errors.getCode(next) != null || !establish(next.toString(), r)) {
                        if (Errors.getCode(next) != null) {
                            end(Ending.fromCode(Errors.getCode(next)), Errors.getCode(next))
                        }
                        return
                    }
                    continue
                }
                val mapped = if (reason == "retry" || reason == "none") Ending.ERROR else reason
                end(mapped)
                return
            }
            if (phase == "idle") {
                // Stopped from elsewhere: settle the bookkeeping and leave.
                withContext(Dispatchers.Main) {
                    prefs(this@TunnelService).edit()
                        .putBoolean("active", false).apply()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                return
            }
            notifyPhase(phase, status)

            // The test runs off this loop, so nothing else stops ticking
            // meanwhile.
            val line = if (phase == "connected") status["transport"]?.jsonPrimitive?.contentOrNull ?: "" else ""
            tend(t, line, r)

            if (t.moveNode) {
                // Nothing gets through from this network: mark the node as
                // failed, so `next_node` leaves it out, and walk to another.
                val current = (status["node"] as? JsonObject)
                    ?.get("")?.jsonPrimitive?.contentOrNull ?: r.nodeId
                failedNodes += current
                val next = if (nodeMoves < MAX_NODE_MOVES) {
                    Core.call("next_node") {
                        put("exclude", failedNodes.toList())
                    }["node"] as? JsonObject
                } else null
                val nextId = next?.get("")?.jsonPrimitive?.contentOrNull
                Telemetry.record(
                    "node_switch",
                    mapOf("from" to current, "" to nextId, "reason" to "nothing_gets_through"),
                )
                if (next == null || nextId == null) {
                    // No node left to walk to, or the moves are used up:
                    // disconnect instead of staying on a tunnel that
                    // carries nothing.
                    Core.call("log") {
                        put("message", "no line carries traffic from this network after $nodeMoves moves; disconnecting")
                    }
                    nodeMoves = 0
                    unusable = false
                    Core.stop()
                    end(Ending.UNREACHABLE)
                    return
                }
                nodeMoves++
                Settings(this).let { if (it.selectedNode.isNotEmpty()) it.selectedNode = nextId }
                r = r.copy(nodeId = nextId)
                remember(r)
                say(getString(R.string.node_moved, nodeLabel(next) ?: nextId))
                Core.stop()
                notifyPhase("reconnecting")
                Connection.awaitIdle()
                val fresh = Connection.prepare(r)
                t = Tending()
                unusable = false // the old line's state is not the new one's
                if (Errors.getCode(fresh) != null || !establish(fresh.toString(), r)) {
                    if (Errors.getCode(fresh) != null) {
                        end(Ending.fromCode(Errors.getCode(fresh)), Errors.getCode(fresh))
                    }
                    return
                }
                continue
            }
            delay(POLL_MS)

            // The remembered request may have changed meanwhile.
            ConnectionRequest.fromJson(prefs(this).getString("request", null))?.let {
                r = it
            }
        }
    }

    /** What the tending loop remembers between polls. */
    private class Tending {
        var seen = ""
        var probe: Deferred<JsonObject>? = null
        var probedAt = 0L
        var unusable = false
        var failed = 0
        var moveNode = false
    }

    /**
     * One step of line tending. The probe itself runs detached and must
     * never freeze the watch loop.
     */
    private suspend fun tend(t: Tending, line: String, r: ConnectionRequest) {
        val now = System.currentTimeMillis()

        // A different line (or a fresh session) starts a new test.
        if (line != t.seen) {
            t.seen = line
            t.probe?.cancel()
            t.probe = if (line.isNotEmpty()) scope.async {
                // A line that just came up gets a moment to settle before
                // its first test. The countdown runs off the watch loop.
                delay(PROBE_SETTLE_MS)
                Core.call("probe")
            } else null
        } else if (t.unusable && line.isNotEmpty() && t.probe == null &&
            now - t.probedAt >= (if (t.moveNode) PROBE_AGAIN_MS else PROBE_STEP_MS)
        ) {
            // An unusable line is tested again, less often once a node move
            // is pending.
            t.probe = scope.async { Core.call("probe") }
        }

        val probe = t.probe ?: return
        if (!probe.isCompleted) return
        t.probe = null
        val test = try {
            probe.await()
        } catch (e: Exception) {
            return
        }

        val carried = test["carried"]?.jsonPrimitive?.booleanOrNull ?: true
        val names = test["names"]?.jsonPrimitive?.booleanOrNull ?: true
        t.probedAt = System.currentTimeMillis()
        if (carried) {
            if (t.unusable) {
                Core.call("log") {
                    put("message", "traffic gets through the tunnel again")
                }
            }
            t.unusable = false; t.failed = 0; nodeMoves = 0
            unusable = false
            return
        }
        // Nothing got through. One failure is only noted; after that, an
        // automatic QUIC line tries the other transport, and any other line
        // asks to move to another node.
        t.unusable = true
        unusable = true
        t.failed++
        if (t.failed < PROBES_BEFORE_ACTING) {
            Core.call("log") {
                put("message", "nothing got through (names resolve: $names); checking once more before changing anything")
            }
            return
        }
        if (line == "quic" && r.transport == "auto") {
            if (t.failed >= PROBES_BEFORE_TCP) { t.failed = 0; Core.call("other_transport") }
            return
        }
        if (t.failed >= PROBES_BEFORE_NODE && !t.moveNode) { t.moveNode = true }
    }

    private fun nodeLabel(node: JsonObject?): String? {
        node ?: return null
        val name = node["name"]?.jsonPrimitive?.contentOrNull ?: return null
        val region = node["region"]?.jsonPrimitive?.contentOrNull ?: ""
        val res = resources.getIdentifier(
            "country_${Node("", name, region, 0L).country}", "string", packageName,
        )
        return if (res != 0) "${getString(res)}$name" else name
    }

    private var shownPhase = ""
    @Volatile private var switchTo: String? = null
    /** Node walks on this network so far (see `MAX_NODE_MOVES`). */
    private var nodeMoves = 0
    /**
     * Nodes where nothing got through — excluded from every later
     * `next_node`, so the walk cannot come back to them.
     */
    private val failedNodes = mutableSetOf<String>()

    /**
     * A short alert, kept as a note for the app, that clears itself after
     * a minute.
     */
    private fun say(text: String) {
        note = text
        val open = PendingIntent.getActivity(
            this, 3, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, ALERTS)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setTimeoutAfter(60_000)
            .build()
        try {
            getSystemService(NotificationManager::class.java)?.notify(ALERT_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    private fun end(reason: String, code: String? = null) {
        prefs(this).edit().putBoolean("active", false).apply()
        Ending.save(this, reason, code)
        alert(Ending.Reason(reason, code))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun goForeground(phase: String) {
        shownPhase = phase
        val notification = notification(phase, null)
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(
                    ONGOING_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                )
            } else {
                startForeground(ONGOING_ID, notification)
            }
        } catch (e: Exception) {
            // Foreground restrictions (e.g. starting from the background on
            // boot). `establish` will still try; if it fails, we stop.
        }
    }

    private fun notifyPhase(phase: String, status: JsonObject? = null) {
        val node = nodeLabel(status?.get("node") as? JsonObject)
        // Only a change of phase or node updates the notification.
        val key = phase + (node ?: "")
        if (key == shownPhase) return
        shownPhase = key
        getSystemService(NotificationManager::class.java)
            ?.notify(ONGOING_ID, notification(phase, node))
    }

    private fun notification(phase: String, node: String?): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this, 1, Intent(this, TunnelService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val text = when (phase) {
            "connected" -> node?.let { getString(R.string.notification_connected_to, it) }
                ?: getString(R.string.notification_connected)
            "reconnecting" -> getString(R.string.notification_reconnecting)
            else -> getString(R.string.notification_connecting)
        }
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_launcher),
                    getString(R.string.disconnect_short),
                    stopIntent,
                ).build(),
            )
            .build()
    }

    /** A heads-up alert with the reason — shown even if the app is closed. */
    private fun alert(reason: Ending.Reason) {
        val open = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = Ending.text(this, reason)
        val notification = Notification.Builder(this, ALERTS)
            .setContentTitle(Ending.title(this, reason))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            getSystemService(NotificationManager::class.java)?.notify(ALERT_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    companion object {
        const val ACTION_START = "app.twg.START"
        const val ACTION_STOP = "app.twg.STOP"
        const val ACTION_CONNECT = "app.twg.CONNECT"
        const val ACTION_SWITCH = "app.twg.SWITCH"
        const val EXTRA_NODE = "node"
        const val EXTRA_PREPARED = "prepared"
        const val EXTRA_REQUEST = "request"
        const val CHANNEL = "tunnel"
        const val ALERTS = "alerts"
        const val ONGOING_ID = 1
        const val ALERT_ID = 2

        /** The most node walks on one network before disconnecting. */
        private const val MAX_NODE_MOVES = 2

        /** Rejoins of a session that ended with a "retry" reason. */
        private const val MAX_REJOINS = 3

        /** Pause between two looks at the session. */
        private const val POLL_MS = 2_000L

        /** Grace for a newly chosen line before its first test. */
        private const val PROBE_SETTLE_MS = 5_000L

        /** Re-test interval of a line that proved unusable. */
        private const val PROBE_STEP_MS = 8_000L

        /** Re-test interval once a node move is pending. */
        private const val PROBE_AGAIN_MS = 30_000L

        /** Whether the tunnel proved useless at the last check. */
        @Volatile
        var unusable = false
            private set

        /** The running service, if any. */
        @Volatile
        var instance: TunnelService? = null
            private set

        @Volatile
        private var note: String? = null

        /** Returns the last alert note once, then forgets it. */
        fun takeNote(): String? = note.also { note = null }

        private const val PROBES_BEFORE_TCP = 2
        private const val PROBES_BEFORE_NODE = 2

        /** Failed probes before anything is changed. */
        private const val PROBES_BEFORE_ACTING = 2

        /** Waits between attempts when connecting on our own. */
        private val RETRY_DELAYS_MS = listOf(3_000L, 6_000L, 12_000L, 24_000L, 30_000L, 30_000L)

        private fun prefs(context: Context) =
            context.getSharedPreferences("tunnel_service", Context.MODE_PRIVATE)

        /** Whether the tunnel is meant to be up. */
        fun wasActive(context: Context): Boolean =
            prefs(context).getBoolean("active", false)
    }
}
