package app.twg

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** All app state and actions. */
class Model(application: Application) : AndroidViewModel(application) {

    val settings = Settings(application)

    /** The application context in the user's chosen language. */
    private val words: Context
        get() = Locales.wrap(getApplication())

    /** The localized message for a reply's error, or null when there is none. */
    private fun failure(j: JsonObject): String? {
        // With no error code this returns null and sets nothing.
        val code = Errors.getCode(j) ?: return null
        // Only this line writes mustUpgrade, and only to true, so once set it stays set.
        if (code == "upgrade_required") mustUpgrade = true
        return Errors.message(words, code)
    }

    var serverDown by mutableStateOf(false)
        private set

    /** Why the previous session ended, until it is dismissed. */
    var ending by mutableStateOf<Ending.Reason?>(null)
        private set

    /** Set when the server answers that this build must be upgraded. */
    var mustUpgrade by mutableStateOf(false)
        private set

    var privacyUrl by mutableStateOf("https://site.example/privacy")
        private set
    var termsUrl by mutableStateOf("https://site.example/terms")
        private set
    var sending by mutableStateOf(false)
        private set
    var me by mutableStateOf<Me?>(null)
        private set
    var nodes by mutableStateOf<List<Node>>(emptyList())
        private set
    var latency by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    var offers by mutableStateOf<List<Offer>?>(null)
        private set
    var status by mutableStateOf(Status())
        private set
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set
    var settingsVersion by mutableStateOf(0)

    /** The offered release's version and download URL, or null. */
    var update by mutableStateOf<Pair<String, String>?>(null)
        private set

    var payMethods by mutableStateOf<List<PayMethod>>(emptyList())
        private set

    /** An in-flight order and where to pay it. */
    var payment by mutableStateOf<Payment?>(null)

    data class PayMethod(val paytype: String, val label: String, val brand: String, val name: String)
    data class Payment(
        val orderNo: String,
        val payUrl: String?,
        val amount: String,
        val product: String,
        val status: String,
    )

    /** The server's verdict on a store purchase. */
    data class StoreResult(
        val granted: Boolean,
        val replayed: Boolean,
        val orderNo: String,
        val error: String?,
    )

    /** Payment methods offered by the server; a blank name falls back to the label. */
    fun loadPayMethods(): Job = viewModelScope.launch {
        val j = withContext(Dispatchers.IO) { loadPayMethodsReply(this@Model) }
        // A reply without methods empties the list.
        payMethods = j["methods"]?.jsonArray?.map { it.jsonObject }?.map { m ->
            PayMethod(
                paytype = m.str("paytype"),
                label = m.str("label"),
                brand = m.str("brand"),
                name = m.str("name").ifEmpty { m.str("label") },
            )
        } ?: emptyList()
    }

    val channel: String?
        get() = Telemetry.channelCode()

    /** The node that will actually be used: the pick, or the automatic one if gone. */
    val chosen: Node?
        get() = nodes.find { it.id == settings.selectedNode } ?: automatic()

    /** The best allowed node across all nodes. */
    fun automatic(): Node? = recommend()

    /** Latency weighted by how busy the node is; an unmeasured node counts as 1000 ms. */
    fun cost(node: Node): Double {
        // A node missing from the latency map ranks behind any measured node under one second at
        // the same load.
        val latencyMs = (latency[node.id] ?: 1_000).toDouble()
        val strain = 1.0 + node.busy / 100.0
        // Load counts twice. At 80 ms with busy 50, strain is 1.5 and the cost is 80 × 2.25 = 180.
        // An idle node with no measurement costs 1000, so it loses to that one.
        return latencyMs * strain * strain
    }

    /** The allowed node with the lowest cost, ties broken by name. */
    fun recommend(candidates: List<Node> = nodes): Node? =
        candidates.filter { it.allowed }.minWithOrNull(compareBy({ cost(it) }, { it.name }))

    /** The best node in one country, or null. */
    fun bestIn(country: String): Node? = recommend(nodes.filter { it.country == country })

    /** Favourite node ids, stored comma-separated in settings. */
    val favorites: Set<String>
        get() = settings.favorites.split(',').filter { it.isNotBlank() }.toSet()

    /** Recently used node ids, newest first. */
    val recent: List<String>
        get() = settings.recent.split(',').filter { it.isNotBlank() }

    /**
     * Property initializers declared below this block run only after it finishes. Each body
     * launched here is dispatched to the main thread, so it runs after the constructor; a body run
     * at once could read them before they exist, as a withContext that finishes fast does not suspend.
     */
    init {
        viewModelScope.launch(Dispatchers.Main) {
            while (true) {
                // Assigned before the watchers run, because watchService reads the status property
                // rather than taking a parameter.
                status = withContext(Dispatchers.IO) { fetchStatus(this@Model) }
                watchConnection(status)
                watchService()
                // Show why the last session ended once the tunnel is idle.
                if (ending == null && status.phase == "idle") checkEnding()
                // Flush telemetry at most once a minute.
                if (System.currentTimeMillis() - flushed > 60_000) {
                    flushed = System.currentTimeMillis()
                    Telemetry.flush()
                }
                delay(1000)
            }
        }
        viewModelScope.launch(Dispatchers.Main) { signIn() }
        viewModelScope.launch(Dispatchers.Main) { checkUpdate() }
        viewModelScope.launch(Dispatchers.Main) { loadSite() }
        viewModelScope.launch(Dispatchers.Main) { loadPayMethods() }
    }

    // When telemetry was last flushed.
    private var flushed = 0L

    /** Support, privacy and terms links from the site configuration. */
    private suspend fun loadSite() {
        val j = withContext(Dispatchers.IO) { loadSiteReply() }
        // On an error the default links stay and support stays null.
        if (Errors.getCode(j) != null) return
        val supportUrl = j.str("support_url")
        // A plain http link is accepted here, unlike privacy and terms. Anything else hides
        // support.
        support = if (supportUrl.startsWith("http")) {
            supportUrl to j.str("support_label").ifBlank { words.getString(R.string.support) }
        } else {
            null
        }
        // Without an https link the built-in default is kept.
        j.str("privacy_url").takeIf { it.startsWith("https://") }?.let { privacyUrl = it }
        j.str("terms_url").takeIf { it.startsWith("https://") }?.let { termsUrl = it }
    }

    /** Non-null when the server offers a support channel: its URL and a label for it. */
    var support by mutableStateOf<Pair<String, String>?>(null)
        private set

    /** Whether the offered release must be installed. */
    var updateRequired by mutableStateOf(false)
        private set

    /** Notes on the offered release; may be blank. */
    var updateNotes by mutableStateOf("")
        private set

    /** The version whose prompt the user has already walked away from. */
    var updateDismissed by mutableStateOf<String?>(null)

    /** Connected, but the control plane cannot be reached through the tunnel. */
    var unusable by mutableStateOf(false)
        private set
    private var unusableReported = false

    /** The user refused the VPN permission dialog. */
    fun vpnRefused() {
        busy = false
        ending = Ending.Reason(Ending.VPN_PERMISSION, null)
        viewModelScope.launch { delay(600); refresh() }
    }

    fun checkEnding() {
        // A reason already on screen is not replaced.
        if (ending == null) ending = Ending.peek(getApplication())
    }

    fun dismissEnding() {
        Ending.clear(getApplication())
        ending = null
    }

    fun view(page: String) {
        Telemetry.record("page_view", mapOf("page" to page))
    }

    private suspend fun signIn() {
        // Sign in as a guest unless an account already is.
        // Any error here marks the server down.
        if (withContext(Dispatchers.IO) { checkSignedIn() }["signed_in"]?.jsonPrimitive?.booleanOrNull != true) {
            val guest = withContext(Dispatchers.IO) { signInAsGuest() }
            if (Errors.getCode(guest) != null) {
                // Called for its side effect only: an upgrade_required code sets mustUpgrade. The
                // message is dropped.
                failure(guest)
                serverDown = true
                return
            }
        }
        // Joined, so measuring runs only after the refreshed node list is in place.
        refresh().join()
        measure()
    }

    /** Retry a failed sign-in and refetch everything that depends on the control plane. */
    fun retry(): Job = viewModelScope.launch {
        // Cleared first so the check below reflects only this attempt. signIn sets it on a guest
        // error, and the joined refresh sets it on network errors.
        serverDown = false
        signIn()
        if (!serverDown) {
            loadSite()
            loadPayMethods()
            checkUpdate()
        }
    }

    fun refresh(): Job = viewModelScope.launch {
        var json = withContext(Dispatchers.IO) { loadMe() }
        // On unauthorized, run the recovery call and ask again.
        if (Errors.getCode(json) == "unauthorized") {
            withContext(Dispatchers.IO) { signInAsGuest() }
            json = withContext(Dispatchers.IO) { loadMe() }
        }
        failure(json)
        val list = withContext(Dispatchers.IO) { loadNodes() }
        failure(list)
        // Only a network error marks the server down. Other errors leave it false.
        serverDown = Errors.getCode(json) == "network" || Errors.getCode(list) == "network"

        // A reply with an error or no user keeps the previous account.
        parseMe(json)?.let { me = it }
        // Without a nodes array the old list stays. A node without allowed counts as allowed.
        list["nodes"]?.jsonArray?.let { arr ->
            nodes = arr.map { it.jsonObject }.map { n ->
                val load = n["load"]?.jsonObject
                Node(
                    id = n.str("id"),
                    name = n.str("name"),
                    region = n.str("region"),
                    devices = load?.get("devices")?.jsonPrimitive?.longOrNull ?: 0,
                    score = load?.get("score")?.jsonPrimitive?.longOrNull,
                    host = n.str("host"),
                    rxBps = load?.get("rx_bps")?.jsonPrimitive?.longOrNull ?: 0,
                    txBps = load?.get("tx_bps")?.jsonPrimitive?.longOrNull ?: 0,
                    allowed = n["allowed"]?.jsonPrimitive?.booleanOrNull ?: true,
                    tier = n.str("tier"),
                    requiredPlan = n["required_plan"]?.jsonPrimitive?.contentOrNull,
                )
            }
        }
    }

    /** Measure latency to every node, unless already connected. */
    fun measure(): Job = viewModelScope.launch {
        // Skipped while connected, so the latency map and the cost rankings keep their last
        // values.
        if (status.phase == "connected") return@launch
        val results = withContext(Dispatchers.IO) { measureReply() }
        // Values that are not integers are dropped, and those nodes then cost as unmeasured.
        latency = results
            .filterKeys { it != "error" }
            .mapNotNull { (id, v) -> v.jsonPrimitive.intOrNull?.let { id to it } }
            .toMap()
    }

    /** Plans on sale; the shown price is the plan's first price. */
    fun loadOffers(): Job = viewModelScope.launch {
        // null means loading, while an empty list means no plans or a failed reply.
        offers = null
        val j = withContext(Dispatchers.IO) { loadOffersReply() }
        // The price is amount_minor / 100 with two decimals, so 1999 in USD shows as "USD 19.99".
        // "%.2f" uses the device's default locale for the separator.
        offers = j["plans"]?.jsonArray?.map { it.jsonObject }?.map { p ->
            val price0 = p["prices"]?.jsonArray?.firstOrNull()?.jsonObject
            Offer(
                id = p.str("id"),
                name = p.str("name"),
                durationDays = p["duration_days"]?.jsonPrimitive?.intOrNull,
                trafficBytes = p["traffic_bytes"]?.jsonPrimitive?.longOrNull,
                downKbps = p["down_kbps"]?.jsonPrimitive?.intOrNull ?: 0,
                maxDevices = p["max_devices"]?.jsonPrimitive?.intOrNull ?: 0,
                maxOnline = p["max_online"]?.jsonPrimitive?.intOrNull ?: 0,
                price = price0?.let {
                    "${it.str("currency")} " + "%.2f".format(
                        (it["amount_minor"]?.jsonPrimitive?.longOrNull ?: 0) / 100.0,
                    )
                },
                // A blank store product id counts as none.
                googleProductId = p["google_product_id"]?.jsonPrimitive
                    ?.contentOrNull
                    ?.takeIf { it.isNotBlank() },
            )
        } ?: emptyList()
    }

    /** Check for a newer version; onDone tells whether a release was offered. */
    fun checkUpdate(onDone: ((available: Boolean) -> Unit)? = null): Job = viewModelScope.launch {
        val j = withContext(Dispatchers.IO) { checkUpdateReply() }
        failure(j)
        // A missing or JSON-null release both count as none offered.
        val r = j["release"] as? JsonObject
        if (r == null) {
            onDone?.invoke(false); return@launch
        }
        update = r.str("version") to r.str("url")
        updateRequired = j["required"]?.jsonPrimitive?.booleanOrNull == true
        updateNotes = r.str("notes")
        onDone?.invoke(true)
    }

    /**
     * Create an order, then ask the server every five seconds, for up to thirty
     * minutes, whether it was paid.
     */
    fun purchase(planId: String, paytype: String, onReady: (Payment) -> Unit): Job = viewModelScope.launch {
        busy = true
        error = null
        val j = withContext(Dispatchers.IO) { purchaseOrderReply(planId, paytype, this@Model) }
        // busy is cleared once the order exists, so the polling below does not hold other actions
        // back.
        busy = false
        if (Core.getError(j) != null) {
            error = failure(j)
            return@launch
        }
        val order = Payment(
            orderNo = j.str("order_no"),
            payUrl = j["pay_url"]?.jsonPrimitive?.contentOrNull,
            amount = j.str("amount"),
            product = j.str("product_name"),
            status = j.str("status").ifEmpty { "pending" },
        )
        // Set before onReady. The loop watches this property, so clearing or replacing it ends the
        // polling.
        payment = order
        // What was bought, and how — nothing about who.
        Telemetry.record("click", mapOf("name" to "purchase", "paytype" to paytype))
        onReady(order)

        var ticks = 0
        while (true) {
            // 360 polls × 5 s = 1800 s, which is thirty minutes. ticks grows only on polls that
            // did not end the loop.
            if (ticks >= 360) return@launch
            // The delay comes first, so the first status check is 5 s after onReady.
            delay(5000)
            // Dismissed or replaced: stop watching an order the user is no longer on.
            val cur = payment ?: return@launch
            if (cur.orderNo != order.orderNo) return@launch

            val st = withContext(Dispatchers.IO) { purchaseStatusReply(order) }

            val status = st.str("status")
            // An empty status keeps the last known one.
            if (status.isNotEmpty() && status != cur.status) {
                payment = cur.copy(status = status)
            }
            when (status) {
                // Paid: read the new entitlement and stop.
                "paid", "fulfilled" -> { refresh(); return@launch }
                // The order is over.
                "closed", "failed" -> return@launch
            }

            ticks++
        }
    }

    /** Grant an unfinished store purchase by finding the plan its product belongs to. */
    fun recoverStorePurchase(
        provider: String,
        productId: String,
        token: String,
        onResult: (granted: Boolean) -> Unit,
    ): Job {
        return viewModelScope.launch {
            // Map the product to the plan id the server verifies against.
            val offers = withContext(Dispatchers.IO) { fetchPlans() }
            val planId = offers["plans"]?.jsonArray
                ?.map { it.jsonObject }
                ?.firstOrNull { it["google_product_id"]?.jsonPrimitive?.contentOrNull == productId }
                ?.str("id")
            // The server is not asked when no plan's google_product_id matches exactly.
            if (planId == null) {
                onResult(false)
                return@launch
            }
            // Only granted is passed on. replayed and the error message are dropped here.
            verifyStorePurchase(provider, planId, productId, token) { result ->
                onResult(result.granted)
            }
        }
    }

    /** Verify a store purchase token with the server. */
    fun verifyStorePurchase(
        provider: String,
        planId: String,
        productId: String,
        token: String,
        onResult: (StoreResult) -> Unit,
    ): Job = viewModelScope.launch {
        val j = withContext(Dispatchers.IO) { app.twg.verifyStorePurchase(provider, planId, productId, token, this@Model) }
        val result = StoreResult(
            granted = j["granted"]?.jsonPrimitive?.booleanOrNull == true,
            replayed = j["replayed"]?.jsonPrimitive?.booleanOrNull == true,
            orderNo = j.str("order_no"),
            error = failure(j),
        )
        // A replayed grant is recorded and refreshed too.
        if (result.granted) {
            Telemetry.record("purchase", mapOf("provider" to provider, "product" to productId))
            // The entitlement just changed.
            refresh()
        }
        onResult(result)
    }

    /** Write the diagnostic log and open the share sheet for it. */
    fun exportLogs(context: Context) = viewModelScope.launch {
        busy = true
        val file = withContext(Dispatchers.IO) { exportLogsFile() }
        // Cleared before sharing, so a share failure does not leave busy set.
        busy = false
        if (file == null) {
            error = words.getString(R.string.export_failed)
            return@launch
        }
        try {
            Diagnostics.share(context, file)
        } catch (_: Exception) {
            error = words.getString(R.string.export_failed)
        }
    }

    /** Delete the account on the server; only then is it cleared on this device. */
    fun deleteAccount(context: Context, password: String, code: String, onDone: () -> Unit): Job {
        return viewModelScope.launch {
            busy = true
            error = null
            // The tunnel is stopped before the request, and it stays stopped if the server
            // refuses.
            stopTunnel(context)
            val r = withContext(Dispatchers.IO) { deleteAccountReply(password, code) }
            if (Core.getError(r) != null) {
                busy = false
                error = failure(r)
                return@launch
            }
            Telemetry.record("account_deleted")
            // Cleared before the local account is wiped. The refresh that follows fills it from
            // the server's answer.
            me = null
            withContext(Dispatchers.IO) { guestAfterDeletion() }
            busy = false
            refresh()
            onDone()
        }
    }

    /** Stop the tunnel, end this session and continue as a guest. */
    fun signOut(context: Context) = viewModelScope.launch {
        busy = true; error = null
        stopTunnel(context)
        // The local session is cleared before the guest request. The refresh runs even when that
        // request fails.
        withContext(Dispatchers.IO) { logout() }
        val guest = withContext(Dispatchers.IO) { guestAfterLogout() }
        busy = false
        error = failure(guest)
        refresh()
    }

    /** Generic signed-in action: run, then refresh, or surface the server's error. */
    fun act(
        op: String,
        onDone: (() -> Unit)? = null,
        build: (MutableMap<String, Any?>) -> Unit = {},
    ): Job = viewModelScope.launch {
        busy = true
        error = null
        val j = withContext(Dispatchers.IO) { actReply(op, build) }
        busy = false
        // onDone runs only on success, after the refresh is started.
        if (Core.getError(j) != null) {
            error = failure(j)
        } else {
            refresh()
            onDone?.invoke()
        }
    }

    /** Mail a sign-in code; onResult tells whether the server accepted the request. */
    fun sendCode(email: String, onResult: (ok: Boolean) -> Unit) = viewModelScope.launch {
        sending = true
        error = null
        val j = withContext(Dispatchers.IO) { app.twg.sendCode(email) }
        sending = false
        error = failure(j)
        onResult(Core.getError(j) == null)
    }

    private suspend fun stopTunnel(context: Context) {
        // When idle there is nothing to stop, so this returns without waiting.
        if (status.phase == "idle") return
        context.startService(Intent(context, TunnelService::class.java).setAction(TunnelService.ACTION_STOP))
        withContext(Dispatchers.IO) { stopTunnelWhenIdle() }
    }

    /**
     * An empty id matches only a node with an empty id, so chosen normally falls back to
     * automatic(). settingsVersion is bumped after each settings write so its observers re-read
     * settings.
     */
    fun selectNode(id: String?) { settings.selectedNode = id ?: ""; settingsVersion++ }

    fun disconnect(context: Context) {
        context.startService(Intent(context, TunnelService::class.java).setAction(TunnelService.ACTION_STOP))
        viewModelScope.launch { delay(600); refresh() }
    }

    private var attemptStarted = 0L
    private var attemptNode: String? = null
    private var upSince = 0L
    private var lastPhase = "idle"

    /** Report connection attempts and disconnects from changes of the tunnel's phase. */
    private fun watchConnection(s: Status) {
        val phase = s.phase
        if (phase == lastPhase) return

        // Attribute to the node of the attempt, not to whatever is selected now.
        val node = attemptNode ?: ""
        when {
            phase == "connecting" || phase == "prepared" -> {
                // Timing resets only on a start from rest. Going from reconnecting to connecting
                // keeps the first attempt's start time.
                if (lastPhase == "idle" || lastPhase == "ended") {
                    attemptStarted = System.currentTimeMillis()
                    upSince = 0
                    // A fresh attempt starts without the last session's verdict.
                    unusable = false; unusableReported = false
                }
            }
            // The upSince check means a return to connected after reconnecting reports no second
            // connect. For example, connected, reconnecting, connected reports once.
            phase == "connected" -> if (upSince == 0L) {
                upSince = System.currentTimeMillis()
                // A model that starts on an open tunnel saw no attempt: it reports none and times
                // what follows from now.
                if (attemptStarted == 0L) attemptStarted = upSince
                else Telemetry.connect(node, "ok", null, upSince - attemptStarted, s.transport)
                adviseOnBattery()
            }
            (phase == "idle" || phase == "ended") &&
                lastPhase != "idle" && lastPhase != "ended" -> {
                // "ended" carries the reason; "idle" is an ordinary stop.
                val detail = s.detail.takeIf { phase == "ended" && it.isNotEmpty() }
                // upSince is set only on reaching connected, so zero here means the attempt never
                // came up.
                if (upSince == 0L) {
                    // Never came up: a failed attempt, not a short session.
                    Telemetry.connect(node, "failed", detail, System.currentTimeMillis() - attemptStarted, "")
                } else {
                    // Seconds come from integer division, so 1999 ms up reports 1.
                    Telemetry.record("disconnect", mapOf(
                        "node_id" to node,
                        "reason" to if (detail != null) "error" else "user",
                        "error" to detail,
                        "seconds" to (System.currentTimeMillis() - upSince) / 1000,
                        "rx" to s.rxBytes, "tx" to s.txBytes,
                        // Whether the control plane was unreachable when it ended.
                        "unusable" to unusable,
                    ))
                }
                upSince = 0
                unusable = false
                viewModelScope.launch { app.twg.watchConnection() }
            }
        }
        // Updated even when no branch matched, such as on reconnecting, so the next change is
        // compared with it.
        lastPhase = phase
    }

    /** Set once, after a connection comes up, when battery optimisation applies to the app. */
    var batteryAdvice by mutableStateOf(false)

    private fun adviseOnBattery() {
        if (settings.batteryAdviceShown) return
        val app = getApplication<Application>()
        // With no PowerManager nothing is marked, so the check runs again on the next connection.
        val power = app.getSystemService(PowerManager::class.java) ?: return
        if (power.isIgnoringBatteryOptimizations(app.packageName)) return
        // Persisted before showing, so the advice appears at most once per install.
        settings.batteryAdviceShown = true
        batteryAdvice = true
    }

    /**
     * Track a connection that is up but cannot reach the control plane, reported
     * once per attempt, and pick up notes posted by the tunnel service.
     */
    private fun watchService() {
        // Only counts while connected. In any other phase unusable is cleared below.
        val dead = status.phase == "connected" && TunnelService.unusable
        // Reported at most once per attempt. prepare and a start from rest in watchConnection
        // clear unusableReported.
        if (dead && !unusable && !unusableReported) {
            unusableReported = true
            Telemetry.connect(
                attemptNode ?: "", "unusable",
                "control plane unreachable through the tunnel",
                System.currentTimeMillis() - attemptStarted, status.transport,
            )
            viewModelScope.launch { app.twg.watchService() }
        }
        unusable = dead

        // Each note shows for NOTE_MS (8 s). The delayed clear removes only its own key, so a
        // newer note keeps its full time.
        TunnelService.takeNote()?.let { key ->
            note = key
            settingsVersion++
            viewModelScope.launch { delay(NOTE_MS); if (note == key) note = null }
        }
    }

    /** A message from the tunnel service, cleared after [NOTE_MS]. */
    var note by mutableStateOf<String?>(null)
        private set

    companion object {
        const val DEFAULT_SITE = "https://site.example"
        const val NOTE_MS = 8_000L
    }

    /** Start an attempt on the chosen node; returns the core's reply and the request. */
    suspend fun prepare(): Pair<String, ConnectionRequest>? {
        // Only one attempt at a time: returns null unless idle and not busy.
        if (status.phase != "idle" || busy) return null
        val node = chosen ?: return null
        // Recorded before the request, so a failed prepare is still reported against this node.
        attemptNode = node.id
        attemptStarted = System.currentTimeMillis()
        upSince = 0
        unusable = false; unusableReported = false
        busy = true
        error = null
        dismissEnding()
        val req = ConnectionRequest.fromSettings(settings, node.id)
        val json = withContext(Dispatchers.IO) { prepareReply(req) }
        busy = false
        // A failed prepare leaves the recent list unchanged.
        if (Core.getError(json) != null) {
            error = failure(json)
            Telemetry.connect(node.id, "failed", Errors.getCode(json),
                System.currentTimeMillis() - attemptStarted, "")
            return null
        }
        // Keep the three most recent nodes, newest first.
        settings.recent = (listOf(node.id) + recent.filter { it != node.id }).take(3).joinToString(",")
        return json.toString() to req
    }

    /** Move an open tunnel to another node without leaving the connected UI. */
    fun switchNode(context: Context): Boolean {
        // true means only that the switch was sent to the service, not that it succeeded.
        if (status.phase !in setOf("connected", "connecting", "reconnecting") || busy) return false
        val node = chosen ?: return false
        // Same rule as prepare. With recent "a,b,c" and node c this becomes "c,a,b", and only
        // three are kept.
        settings.recent = (listOf(node.id) + recent.filter { it != node.id }).take(3).joinToString(",")
        attemptNode = node.id
        context.startService(
            Intent(context, TunnelService::class.java)
                .setAction(TunnelService.ACTION_SWITCH)
                .putExtra(TunnelService.EXTRA_NODE, node.id),
        )
        return true
    }

    fun toggleFavorite(id: String) {
        val next = favorites.toMutableSet()
        // remove returns false when the id is absent, so a single call toggles it.
        if (!next.remove(id)) next.add(id)
        settings.favorites = next.joinToString(",")
        settingsVersion++
    }

    /** A string field's content, or "" when it is missing or null. */
    private fun JsonObject.str(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull ?: ""

    private fun parseMe(json: JsonObject): Me? {
        if (Core.getError(json) != null) return null
        val user = json["user"]?.jsonObject ?: return null
        // An absent or null entitlement gives no plan.
        val sub = (json["entitlement"] as? JsonObject)?.let {
            Plan(
                name = it.str("plan"),
                expiresAt = it["expires_at"]?.jsonPrimitive?.longOrNull,
                trafficLeft = it["traffic_left"]?.jsonPrimitive?.longOrNull,
                downKbps = it["down_kbps"]?.jsonPrimitive?.intOrNull ?: 0,
                upKbps = it["up_kbps"]?.jsonPrimitive?.intOrNull ?: 0,
                maxDevices = it["max_devices"]?.jsonPrimitive?.intOrNull ?: 0,
                maxOnline = it["max_online"]?.jsonPrimitive?.intOrNull ?: 0,
                trafficTotal = it["traffic_total"]?.jsonPrimitive?.longOrNull,
            )
        }
        val devices = (json["devices"] as? JsonArray)?.map { it.jsonObject } ?: emptyList()
        return Me(
            email = user["email"]?.jsonPrimitive?.contentOrNull,
            nickname = json.str("nickname"),
            guest = user.str("kind") == "guest",
            hasPassword = json["has_password"]?.jsonPrimitive?.booleanOrNull == true,
            plan = sub,
            purchaseUrl = json["purchase_url"]?.jsonPrimitive?.contentOrNull,
            deviceId = json["device_id"]?.jsonPrimitive?.contentOrNull,
            devices = devices.map { Triple(it.str("id"), it.str("name"), it["online"]?.jsonPrimitive?.booleanOrNull == true) },
            // Only a positive daily grant is shown.
            dailyFree = (json["daily_free"] as? JsonObject)?.let { d ->
                val min = d["minutes"]?.jsonPrimitive?.longOrNull ?: 0L
                val claimable = d["claimable"]?.jsonPrimitive?.booleanOrNull == true
                // Zero or missing minutes drop the grant entirely.
                min to claimable
            }?.takeIf { it.first > 0 },
            id = user.str("id"),
            phone = user["phone"]?.jsonPrimitive?.contentOrNull,
            createdAt = user["created_at"]?.jsonPrimitive?.longOrNull,
            devicePlatforms = devices.map { it.str("platform") },
            online = devices.count { it["online"]?.jsonPrimitive?.booleanOrNull == true },
        )
    }

    /** Reads the tunnel's status reply; missing numbers count as zero. */
    internal fun parseStatus(json: JsonObject): Status = Status(
        phase = json.str("phase"),
        transport = json.str("transport"),
        detail = json.str("detail"),
        rttMs = json["rtt_ms"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
        mtu = json["mtu"]?.jsonPrimitive?.intOrNull ?: 0,
        txBytes = json["tx_bytes"]?.jsonPrimitive?.longOrNull ?: 0,
        rxBytes = json["rx_bytes"]?.jsonPrimitive?.longOrNull ?: 0,
        forwardedPort = json["forwarded_port"]?.jsonPrimitive?.intOrNull ?: 0,
    )
}
