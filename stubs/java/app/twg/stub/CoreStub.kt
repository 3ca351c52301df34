// Stand-in for the app's native core (libtwg_android.so: the dataplane engine plus its client of the
// control server that signs users in, bills them and commands the VPN nodes). It is not the real
// thing: it keeps accounts, orders and the tunnel in memory and in core-state.json in the state
// dir, serves the world of the class-path resource /core-data.json, carries no traffic (it only
// counts the bytes the device hands it) and never takes a payment. stubs/native/twg_android.c
// forwards the five natives of app.twg.Core here.
package app.twg.stub

import app.twg.BuildConfig
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object CoreStub {
    private const val CONNECT_MS = 300L
    private const val RECONNECT_MS = 1_000L
    private const val MTU = 1280

    /** A refused request: becomes {"error", "code"}. */
    private class Fail(val code: String, message: String) : Exception(message)

    /** An account; a guest has no email. [entitlement] also holds "plan_id", set for paid plans. */
    class Account(
        val id: String,
        var email: String?,
        var password: String?,
        var nickname: String,
        val createdAt: Long,
        var entitlement: JsonObject?,
        var claimedDay: String?,
        val devices: MutableList<JsonObject>,
    )

    /** An order; nothing here pays it: a test may set [status] to "paid". */
    class Order(val no: String, val plan: String, val account: String, var status: String)

    private lateinit var data: JsonObject
    private lateinit var stateFile: File
    private lateinit var logFile: File
    private var deviceId = ""
    private var guestId: String? = null

    /** The signed-in account's id. */
    var session: String? = null
        private set
    val accounts = mutableMapOf<String, Account>()
    val orders = mutableMapOf<String, Order>()
    private val codes = mutableMapOf<String, String>()

    /** The release `update` offers; starts as the data file's. */
    var release: JsonObject? = null

    /** All events accepted since init, and the last batch. */
    var eventsAccepted = 0
        private set
    var lastEvents: JsonArray? = null
        private set

    /** Whether the control server is out of reach: then every op but `log` fails with "network". */
    @Volatile
    var unreachable = false

    /** The last `prepare` request as the app sent it. */
    var lastPrepare: JsonObject? = null
        private set

    // The tunnel: phase is idle, prepared, running or ended; running shows as
    // connecting / connected / reconnecting by time.
    private var phase = "idle"
    private var node: JsonObject? = null
    private var transport = ""
    private var port = 0
    private var runAt = 0L
    private var reconnectAt = 0L
    private var endReason = "none"
    private val txBytes = AtomicLong()

    /** A device reader runs while its generation is the current one. */
    @Volatile
    private var generation = 0

    @JvmStatic
    @Synchronized
    fun init(stateDir: String, controlUrl: String, logFile: String): String {
        generation++
        phase = "idle"; node = null; transport = ""; port = 0; endReason = "none"
        lastPrepare = null; eventsAccepted = 0; lastEvents = null; txBytes.set(0); unreachable = false
        accounts.clear(); orders.clear(); codes.clear()
        data = Json.parseToJsonElement(CoreStub::class.java.getResource("/core-data.json")!!.readText()).jsonObject
        release = data["release"] as? JsonObject
        this.logFile = File(logFile).also { it.parentFile?.mkdirs() }
        stateFile = File(stateDir, "core-state.json").also { it.parentFile?.mkdirs() }
        val saved = if (stateFile.exists()) Json.parseToJsonElement(stateFile.readText()).jsonObject else null
        deviceId = saved?.s("device_id") ?: "d-${hex(8)}"
        session = saved?.s("session")
        guestId = saved?.s("guest")
        (saved ?: data)["accounts"]!!.jsonArray.map { account(it.jsonObject) }.forEach { accounts[it.id] = it }
        saved?.get("orders")?.jsonArray?.map { it.jsonObject }?.forEach {
            orders[it.s("no")!!] = Order(it.s("no")!!, it.s("plan")!!, it.s("account")!!, it.s("status")!!)
        }
        saved?.get("codes")?.jsonObject?.forEach { (email, code) -> codes[email] = code.jsonPrimitive.content }
        save()
        log("init control=$controlUrl state=$stateDir")
        return obj("ok" to true, "device_id" to deviceId).toString()
    }

    @JvmStatic
    @Synchronized
    fun call(request: String): String {
        val req = Json.parseToJsonElement(request).jsonObject
        val op = req.s("op").orEmpty()
        val reply = try {
            if (unreachable && op != "log") throw Fail("network", "control server unreachable")
            handle(op, req)
        } catch (e: Fail) {
            obj("error" to e.message, "code" to e.code)
        }
        save()
        if (op != "log") log("$op: ${reply.s("code") ?: "ok"}")
        return reply.toString()
    }

    @JvmStatic
    @Synchronized
    fun run(fd: Int): String {
        val reply = if (phase != "prepared" || fd < 0) {
            obj("error" to if (fd < 0) "no device" else "run without a prepared session", "code" to "internal")
        } else {
            phase = "running"
            runAt = System.currentTimeMillis()
            reconnectAt = 0
            val gen = ++generation
            thread(isDaemon = true, name = "core-stub-device") { pump(fd, gen) }
            obj("ok" to true)
        }
        log("run fd=$fd: ${reply.s("code") ?: "ok"}")
        return reply.toString()
    }

    @JvmStatic
    @Synchronized
    fun stop(): String {
        generation++
        phase = "idle"; node = null; transport = ""; port = 0
        log("stop: ok")
        return obj("ok" to true).toString()
    }

    @JvmStatic
    @Synchronized
    fun status(): String {
        if (phase == "running" && session?.let(accounts::get)?.active() == null) end("plan_ended")
        return obj(
            "phase" to phaseNow(),
            "transport" to transport,
            "detail" to if (phase == "ended") endReason else "",
            "rtt_ms" to (node?.l("latency_ms") ?: 0),
            "mtu" to MTU,
            "tx_bytes" to txBytes.get(),
            "rx_bytes" to 0,
            "forwarded_port" to port,
            "node" to node?.let(::ref),
        ).toString()
    }

    private fun handle(op: String, req: JsonObject): JsonObject = when (op) {
        "signed_in" -> obj("signed_in" to (session?.let(accounts::get) != null))
        "guest" -> signIn(guestId?.let(accounts::get)?.takeIf { it.email == null } ?: newAccount().also { guestId = it.id })
        "me" -> me().let { a ->
            obj(
                "user" to user(a),
                "nickname" to a.nickname,
                "has_password" to (a.password != null),
                "entitlement" to a.active()?.let { JsonObject(it - "plan_id") },
                "purchase_url" to null,
                "device_id" to deviceId,
                "devices" to a.devices.map {
                    if (it.s("id") == deviceId) JsonObject(it + ("online" to JsonPrimitive(phase == "running"))) else it
                },
                "daily_free" to obj("minutes" to daily.l("minutes"), "claimable" to (a.claimedDay != today() && !a.paid())),
            )
        }
        "nodes" -> me().let { a ->
            obj("nodes" to nodes.map { JsonObject(it - "latency_ms" - "carries" + ("allowed" to JsonPrimitive(allowed(it, a)))) })
        }
        "latency" -> JsonObject(nodes.associate { it.s("id")!! to it["latency_ms"]!! })
        "plans" -> obj("plans" to data["plans"])
        "pay_methods" -> obj("methods" to data["pay_methods"])
        "create_order" -> {
            val a = me()
            val plan = plan(req.s("id"))
            val paytype = req.s("paytype")
            if (data["pay_methods"]!!.jsonArray.none { it.jsonObject.s("paytype") == paytype }) {
                throw Fail("not_found", "unknown pay method")
            }
            val no = "${System.currentTimeMillis()}${Random.nextInt(1000, 10000)}"
            orders[no] = Order(no, plan.s("id")!!, a.id, "pending")
            val minor = plan["prices"]!!.jsonArray[0].jsonObject.l("amount_minor")!!
            obj(
                "order_no" to no,
                "pay_url" to "${data.s("pay_url")}?order=$no&method=$paytype",
                "amount" to "%.2f".format(Locale.ROOT, minor / 100.0),
                "product_name" to plan.s("name"),
                "status" to "pending",
            )
        }
        "order_status" -> {
            val order = orders[req.s("id")] ?: throw Fail("not_found", "no such order")
            if (order.status == "paid") {
                accounts[order.account]?.let { a ->
                    val plan = plan(order.plan)
                    val from = maxOf(now(), if (a.paid()) a.active()!!.l("expires_at")!! else 0)
                    entitle(a, plan, plan.s("id"), from + plan.l("duration_days")!! * 86_400)
                }
                order.status = "fulfilled"
            }
            obj("status" to order.status)
        }
        "verify_store_purchase" -> obj(
            "granted" to false, "replayed" to false,
            "error" to "store purchases are not supported", "code" to "not_supported",
        )
        "site" -> data["site"]!!.jsonObject
        "update" -> release?.takeIf { newer(it.s("version")!!, BuildConfig.VERSION_NAME) }?.let {
            obj(
                "release" to obj("version" to it.s("version"), "url" to it.s("url"), "notes" to it.s("notes")),
                "required" to newer(it.s("min_version") ?: "0", BuildConfig.VERSION_NAME),
            )
        } ?: obj("release" to null)
        "send_code" -> {
            val email = email(req)
            val code = "%06d".format(Random.nextInt(1_000_000))
            codes[email] = code
            log("mail to $email: your sign-in code is $code")
            obj("sent" to true)
        }
        "login" -> {
            val email = email(req)
            val code = req.s("code").orEmpty()
            val found = accounts.values.find { it.email == email }
            if (code.isNotEmpty()) {
                if (codes[email] != code) throw Fail("wrong_code", "wrong or expired code")
                codes.remove(email)
            } else if (found?.password == null || found.password != req.s("password")) {
                throw Fail("invalid_credentials", "wrong email or password")
            }
            val a = found ?: (session?.let(accounts::get)?.takeIf { it.email == null } ?: newAccount()).also {
                it.email = email
                if (guestId == it.id) guestId = null
            }
            signIn(a)
        }
        "set_nickname" -> {
            val a = me()
            val nickname = req.s("nickname").orEmpty().trim()
            if (nickname.isEmpty() || nickname.length > 32) throw Fail("invalid_nickname", "nickname must be 1 to 32 characters")
            a.nickname = nickname
            ok()
        }
        "set_password" -> {
            val a = me()
            if (a.email == null) throw Fail("not_supported", "a guest account has no password")
            if (a.password != null && req.s("password") != a.password) throw Fail("wrong_password", "wrong password")
            val password = req.s("new_password").orEmpty()
            if (password.length < 8) throw Fail("weak_password", "password shorter than 8 characters")
            a.password = password
            ok()
        }
        "redeem" -> {
            me()
            throw Fail("invalid_code", "unknown or used code")
        }
        "claim_daily" -> {
            val a = me()
            if (a.paid()) throw Fail("not_supported", "the account has a paid plan")
            if (a.claimedDay == today()) throw Fail("already_claimed", "already claimed today")
            a.claimedDay = today()
            entitle(a, daily, null, now() + daily.l("minutes")!! * 60)
            ok()
        }
        "remove_device" -> {
            val a = me()
            val id = req.s("id")
            if (id == deviceId) throw Fail("not_supported", "this device cannot remove itself")
            if (!a.devices.removeIf { it.s("id") == id }) throw Fail("not_found", "no such device")
            ok()
        }
        "delete_account" -> {
            val a = me()
            val password = req.s("password").orEmpty()
            val code = req.s("code").orEmpty()
            val email = a.email
            when {
                email == null -> Unit
                password.isNotEmpty() -> if (password != a.password) throw Fail("wrong_password", "wrong password")
                code.isNotEmpty() -> if (code != codes[email]) throw Fail("wrong_code", "wrong or expired code") else codes.remove(email)
                else -> throw Fail("invalid_credentials", "password or code needed")
            }
            accounts.remove(a.id)
            if (guestId == a.id) guestId = null
            signOut()
        }
        "logout" -> signOut()
        "events" -> {
            val batch = Json.parseToJsonElement(req.s("events_json") ?: "[]").jsonArray
            eventsAccepted += batch.size
            lastEvents = batch
            obj("accepted" to batch.size)
        }
        "prepare" -> {
            val a = me()
            if (a.active() == null) throw Fail("no_plan", "no active plan")
            // No node named (the service's own start with the automatic choice): the best one.
            val n = (if (req.s("node_id").isNullOrEmpty()) best(a, emptyList()) else nodes.find { it.s("id") == req.s("node_id") })
                ?: throw Fail("node_unavailable", "no such node")
            if (!allowed(n, a)) throw Fail("node_not_in_plan", "this node needs a paid plan")
            generation++
            lastPrepare = req
            phase = "prepared"; node = n; endReason = "none"
            txBytes.set(0)
            transport = req.s("transport").takeUnless { it.isNullOrEmpty() || it == "auto" } ?: "quic"
            port = if (req.b("port_forward")) Random.nextInt(20_000, 60_000) else 0
            obj("session" to hex(16), "dns" to data[if (req.b("adblock")) "adblock_dns" else "dns"], "node" to ref(n))
        }
        "reconnect" -> {
            if (phase == "running") reconnectAt = System.currentTimeMillis()
            obj("ok" to (phase == "running"))
        }
        "why_rejected" -> obj("reason" to endReason)
        "next_node" -> {
            val a = me()
            val exclude = (req["exclude"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
            obj("node" to best(a, exclude)?.let(::ref))
        }
        "other_transport" -> {
            if (phase == "running") transport = if (transport == "quic") "tcp" else "quic"
            obj("transport" to transport)
        }
        "probe" -> obj("carried" to (phaseNow() == "connected" && node?.b("carries", true) == true), "names" to true)
        "log" -> {
            log(req.s("message").orEmpty())
            ok()
        }
        else -> throw Fail("not_implemented", "unknown op '$op'")
    }

    private fun phaseNow(): String {
        if (phase != "running") return phase
        val now = System.currentTimeMillis()
        return when {
            now - runAt < CONNECT_MS -> "connecting"
            now - reconnectAt < RECONNECT_MS -> "reconnecting"
            else -> "connected"
        }
    }

    private fun end(reason: String) {
        generation++
        phase = "ended"
        endReason = reason
        log("session ended: $reason")
    }

    /** Counts what the device hands over; closes the device when its run is over. */
    private fun pump(fd: Int, gen: Int) {
        val descriptor = FileDescriptor()
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(descriptor, fd)
        try {
            FileInputStream(descriptor).use { input ->
                val buffer = ByteArray(65_536)
                while (generation == gen) {
                    val ready = input.available()
                    if (ready > 0) txBytes.addAndGet(input.read(buffer, 0, minOf(ready, buffer.size)).toLong()) else Thread.sleep(20)
                }
            }
        } catch (e: IOException) {
            log("device fd=$fd: $e")
        }
    }

    private fun me(): Account = session?.let(accounts::get) ?: throw Fail("unauthorized", "not signed in")

    private fun signIn(a: Account): JsonObject {
        session = a.id
        if (a.devices.none { it.s("id") == deviceId }) {
            a.devices += obj("id" to deviceId, "name" to "Android", "online" to false, "platform" to "android")
        }
        return obj("ok" to true, "user" to user(a))
    }

    private fun signOut(): JsonObject {
        session = null
        if (phase == "running") end("signed_out")
        return ok()
    }

    private fun newAccount() = Account("u-${hex(8)}", null, null, "", now(), null, null, mutableListOf()).also { accounts[it.id] = it }

    private fun user(a: Account) = obj(
        "id" to a.id, "email" to a.email, "kind" to if (a.email == null) "guest" else "user",
        "phone" to null, "created_at" to a.createdAt,
    )

    private fun Account.active(): JsonObject? = entitlement?.takeIf { it.l("expires_at")!! > now() }

    private fun Account.paid() = active()?.s("plan_id") != null

    /** The entitled node with the least latency, leaving out [exclude]. */
    private fun best(a: Account, exclude: List<String>) =
        nodes.filter { a.active() != null && allowed(it, a) && it.s("id") !in exclude }.minByOrNull { it.l("latency_ms")!! }

    private fun allowed(n: JsonObject, a: Account) = n.s("tier") != "paid" || a.paid()

    /** Grants [src] (a plan, or the daily free time) until [expires]. */
    private fun entitle(a: Account, src: JsonObject, planId: String?, expires: Long) {
        a.entitlement = obj(
            "plan" to src.s("name"), "plan_id" to planId, "expires_at" to expires,
            "traffic_left" to src["traffic_bytes"], "traffic_total" to src["traffic_bytes"],
            "down_kbps" to src["down_kbps"], "up_kbps" to src["up_kbps"],
            "max_devices" to src["max_devices"], "max_online" to src["max_online"],
        )
    }

    private fun plan(id: String?) =
        data["plans"]!!.jsonArray.map { it.jsonObject }.find { it.s("id") == id } ?: throw Fail("not_found", "no such plan")

    private fun email(req: JsonObject) = req.s("email").orEmpty().trim().lowercase()
        .takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) } ?: throw Fail("invalid_email", "not an email address")

    /** Whether version [a] is newer than [b]. */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    private val nodes get() = data["nodes"]!!.jsonArray.map { it.jsonObject }
    private val daily get() = data["daily_free"]!!.jsonObject

    private fun ref(n: JsonObject) = obj("id" to n.s("id"), "name" to n.s("name"), "region" to n.s("region"))

    private fun account(o: JsonObject) = Account(
        o.s("id")!!, o.s("email"), o.s("password"), o.s("nickname").orEmpty(), o.l("created_at")!!,
        o["entitlement"] as? JsonObject, o.s("claimed_day"), o["devices"]!!.jsonArray.map { it.jsonObject }.toMutableList(),
    )

    private fun save() = stateFile.writeText(
        obj(
            "device_id" to deviceId, "session" to session, "guest" to guestId,
            "accounts" to accounts.values.map {
                obj(
                    "id" to it.id, "email" to it.email, "password" to it.password, "nickname" to it.nickname,
                    "created_at" to it.createdAt, "entitlement" to it.entitlement, "claimed_day" to it.claimedDay,
                    "devices" to it.devices,
                )
            },
            "orders" to orders.values.map { obj("no" to it.no, "plan" to it.plan, "account" to it.account, "status" to it.status) },
            "codes" to JsonObject(codes.mapValues { JsonPrimitive(it.value) }),
        ).toString(),
    )

    @Synchronized
    private fun log(line: String) = logFile.appendText("${Instant.now()} $line\n")

    private fun ok() = obj("ok" to true)
    private fun now() = System.currentTimeMillis() / 1000
    private fun today() = LocalDate.now().toString()
    private fun hex(n: Int) = (1..n).joinToString("") { Random.nextInt(16).toString(16) }

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (k, v) -> k to json(v) })

    private fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::json))
        else -> throw IllegalArgumentException("not JSON: $v")
    }

    private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.l(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.b(key: String, absent: Boolean = false) = (this[key] as? JsonPrimitive)?.booleanOrNull ?: absent
}
