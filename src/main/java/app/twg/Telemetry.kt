/*
 * Buffers usage events in memory and uploads them in batches. start() must run first: it binds the
 * preferences and files directory, installs a crash handler and reports the crash saved by the
 * previous process. record() appends events to a queue capped at 500. flush() sends up to 200
 * events at a time through Core.call and removes as many as the reply accepted.
 */
package app.twg

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.collections.ArrayDeque

object Telemetry {
    private const val LIMIT = 500
    const val ENABLED_KEY = "usage_stats"

    private var prefs: SharedPreferences? = null
    private lateinit var appFiles: File
    private val queue = ArrayDeque<JsonObject>()
    // Events of the batch in flight that the limit has already evicted; drop() skips them.
    private var evicted = 0

    // Channel code for the client envelope: the built-in one if valid, else the one in channel.txt.
    fun channelCode(): String? {
        val raw = "".trim().lowercase()
        if (raw.matches(Regex("[a-z0-9_-]{1,32}"))) return raw // built-in channel wins
        return try {
            // Falls back to channel.txt in the app's files directory, so it needs start() to have
            // set appFiles. A missing file, a read error or content that fails the pattern gives
            // null.
            File(appFiles, "channel.txt").takeIf { it.exists() }?.readText()?.trim()?.lowercase()
                ?.takeIf { it.matches(Regex("[a-z0-9_-]{1,32}")) }
        } catch (e: Exception) { null }
    }

    fun start(context: Context) {
        prefs = context.getSharedPreferences("twg", Context.MODE_PRIVATE)
        appFiles = context.filesDir
        // Capture the last uncaught crash (we won't survive it), record on next start.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            prefs!!.edit().putString("crash", "${System.currentTimeMillis() / 1000}\n${e::class.java.name}: ${e.message}\n${t.name}").commit()
            previous?.uncaughtException(t, e)
        }
        prefs!!.getString("crash", null)?.let { blob ->
            // The message may hold line breaks of its own; the thread's name is the last line.
            val parts = blob.split('\n', limit = 2)
            val rest = parts.getOrElse(1) { "" }
            // For example, the blob "100\njava.lang.X: boom\nmain" gives at "100", message
            // "java.lang.X: boom" and where "main".
            record("crash", mapOf("message" to rest.substringBeforeLast('\n').take(500), "where" to rest.substringAfterLast('\n', ""), "at" to parts.getOrElse(0) { "" }))
            prefs!!.edit().remove("crash").apply()
        }
        val first = !prefs!!.getBoolean("started", false)
        prefs!!.edit().putBoolean("started", true).apply()
        record("app_start", mapOf("first_run" to first))
    }

    fun getEnabled(): Boolean = prefs?.getBoolean(ENABLED_KEY, true) ?: true

    @Synchronized
    fun setEnabled(on: Boolean) {
        prefs?.edit()?.putBoolean(ENABLED_KEY, on)?.apply()
        if (!on) queue.clear()
    }

    @Synchronized
    fun record(type: String, props: Map<String, Any?> = emptyMap()) {
        if (!getEnabled()) return
        // When the queue is full, the oldest event is evicted. Counting the eviction keeps drop()
        // from removing newer events that have moved to the head.
        if (queue.size >= LIMIT) { queue.removeFirst(); evicted++ }
        queue.addLast(buildJsonObject {
            put("type", type)
            put("at", System.currentTimeMillis() / 1000)
            put("props", buildJsonObject {
                // Null values are left out. Boolean is tested before Number, and any other value
                // is stored as its toString().
                for ((k, v) in props) when (v) {
                    null -> {}
                    is Boolean -> put(k, v)
                    is Number -> put(k, v)
                    else -> put(k, v.toString())
                }
            })
        })
    }

    fun connect(nodeId: String, outcome: String, error: String?, ms: Long, transport: String) {
        record("connect", mapOf("node_id" to nodeId, "outcome" to outcome, "error" to error, "ms" to ms, "transport" to transport))
    }

    @Synchronized
    private fun take(): List<JsonObject> { evicted = 0; return queue.take(200) }

    @Synchronized
    private fun drop(n: Int) { repeat(minOf(n - evicted, queue.size)) { queue.removeFirst() } }

    /**
     * Built once, on the first flush, so the channel and locale read at that point stay for the
     * rest of the process.
     */
    private val client: JsonObject by lazy {
        buildJsonObject {
            put("platform", "android")
            channelCode()?.let { put("channel", it) }
            put("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            put("app_version", BuildConfig.VERSION_NAME)
            put("lang", java.util.Locale.getDefault().toLanguageTag())
        }
    }

    suspend fun flush() {
        if (!getEnabled()) return
        var batch = take()
        while (batch.isNotEmpty()) {
            val reply = withContext(Dispatchers.IO) {
                Core.call("events") {
                    put("client_json", client.toString())
                    put("events_json", JsonArray(batch).toString())
                }
            }
            // If the reply has no numeric "accepted", the flush ends and the batch stays queued.
            val accepted = (reply["accepted"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return
            drop(accepted)
            // Fewer than 200 accepted means a short last batch or a partial acceptance, so the
            // loop stops there.
            if (accepted < 200 || !getEnabled()) return
            batch = take()
        }
    }
}
