package app.twg

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Kotlin facade over the native core (libtwg_android.so).
 *
 * Every core operation is `Core.call(op, build)`: the request goes out as a
 * JSON string and the reply comes back parsed as a JSON object.
 */
object Core {
    /**
     * Runs on first use of Core; a missing library throws UnsatisfiedLinkError, which is an Error
     * rather than an Exception.
     */
    init {
        System.loadLibrary("twg_android")
    }

    val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Initialize the core. */
    fun init(stateDir: String, controlUrl: String, logFile: String): JsonObject =
        parse(nativeInit(stateDir, controlUrl, logFile))

    /** Run operation [op] on the core; [build] fills in its arguments.
     * Null values are left out. */
    fun call(op: String, build: MutableMap<String, Any?>.(MutableMap<String, Any?>) -> Unit = {}): JsonObject {
        // Insertion order keeps "op" first; build receives this same map, so it can overwrite
        // "op".
        val req = linkedMapOf<String, Any?>("op" to op)
        req.build(req)
        val obj = buildJsonObject {
            for ((key, v) in req) {
                // Each list element is sent as its toString, so listOf(1, 2) goes out as ["1",
                // "2"] and a null element as "null".
                when (v) {
                    null -> Unit
                    is String -> put(key, JsonPrimitive(v))
                    is Boolean -> put(key, JsonPrimitive(v))
                    is Number -> put(key, JsonPrimitive(v))
                    is List<*> -> put(key, JsonArray(v.map { JsonPrimitive(it.toString()) }))
                    else -> put(key, JsonPrimitive(v.toString()))
                }
            }
        }
        return parse(nativeCall(obj.toString()))
    }

    /** Run the dataplane on a TUN fd. */
    fun run(fd: Int): JsonObject = parse(nativeRun(fd))

    /** Request dataplane shutdown. */
    fun stop(): JsonObject = parse(nativeStop())

    /** Current status snapshot, e.g. its `phase`. */
    fun status(): JsonObject = parse(nativeStatus())

    /**
     * Any reply that is not a JSON object becomes an error object, so callers check error instead
     * of catching.
     */
    private fun parse(s: String): JsonObject = try {
        json.parseToJsonElement(s) as JsonObject
    } catch (e: Exception) {
        JsonObject(mapOf("error" to JsonPrimitive("bad reply: $s")))
    }

    /**
     * Null only when the reply has no error key.
     */
    val JsonObject.error: String?
        get() = this["error"]?.jsonPrimitive?.content

    @JvmName("errorOf")
    fun getError(j: JsonObject): String? = j.error

    /** Exempts a socket fd from the VPN; called from native code. */
    @JvmStatic
    fun protect(fd: Int): Boolean = TunnelService.instance?.protect(fd) ?: true

    @JvmStatic
    private external fun nativeInit(stateDir: String, controlUrl: String, logFile: String): String

    @JvmStatic
    private external fun nativeCall(request: String): String

    @JvmStatic
    private external fun nativeRun(fd: Int): String

    @JvmStatic
    private external fun nativeStop(): String

    @JvmStatic
    private external fun nativeStatus(): String
}
