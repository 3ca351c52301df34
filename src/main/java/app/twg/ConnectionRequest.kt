package app.twg

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Everything needed to establish a tunnel.
 */
data class ConnectionRequest(
    val nodeId: String,
    val transport: String,
    val adblock: Boolean,
    val portForward: Boolean,
    val bypassLocal: Boolean,
    val split: String,
    val networks: List<String>,
    val excludedApps: List<String>,
    val includedApps: List<String>,
) {
    /** Serialize this request as a JSON object string. Pairs with [fromJson]. */
    fun toJson(): String = buildJsonObject {
        // Key names here must match those read back in fromJson.
        put("node_id", nodeId)
        put("transport", transport)
        put("adblock", adblock)
        put("port_forward", portForward)
        put("bypass_local", bypassLocal)
        put("split", split)
        put("networks", JsonArray(networks.map { JsonPrimitive(it) }))
        put("excluded_apps", JsonArray(excludedApps.map { JsonPrimitive(it) }))
        put("included_apps", JsonArray(includedApps.map { JsonPrimitive(it) }))
    }.toString()

    companion object {
        // Trims each entry and drops blank ones, so " a, ,b," split on ',' gives ["a", "b"] and an
        // empty setting gives an empty list.
        private fun list(text: String, separator: Char): List<String> =
            text.split(separator).map { it.trim() }.filter { it.isNotEmpty() }

        /** Builds a request from the app's current [Settings]. List-valued
         * settings are stored as strings and parsed into lists here:
         *
         * - `splitNetworks` is newline-separated.
         * - `excludedApps`/`includedApps` are comma-separated.
         *
         * `nodeId` defaults to the currently selected node. */
        fun fromSettings(s: Settings, nodeId: String = s.selectedNode) = ConnectionRequest(
            nodeId = nodeId,
            transport = s.transport,
            adblock = s.adblock,
            portForward = s.portForward,
            bypassLocal = s.bypassLocal,
            split = s.split,
            networks = list(s.splitNetworks, '\n'),
            excludedApps = list(s.excludedApps, ','),
            includedApps = list(s.includedApps, ','),
        )

        /** Parses JSON produced by [toJson]. Returns null for anything that
         * isn't a well-formed request rather than throwing. Missing fields
         * fall back to defaults rather than failing the whole parse. */
        fun fromJson(text: String?): ConnectionRequest? = try {
            // Null text, malformed JSON, or a top-level array or primitive all end as null through
            // the catch below.
            val root = Core.json.parseToJsonElement(text ?: return null) as JsonObject
            // A missing key or JSON null gives ""; an object or array value throws and fails the
            // whole parse.
            fun str(key: String) = root[key]?.jsonPrimitive?.contentOrNull ?: ""
            // Missing, null or non-boolean values read as false.
            fun bool(key: String) = root[key]?.jsonPrimitive?.booleanOrNull == true
            // JSON null elements are dropped; a non-array value gives an empty list.
            fun strings(key: String) =
                (root[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList()
            // Empty transport and split fall back to "auto" and "full"; nodeId stays empty.
            ConnectionRequest(
                nodeId = str("node_id"),
                transport = str("transport").ifEmpty { "auto" },
                adblock = bool("adblock"),
                portForward = bool("port_forward"),
                bypassLocal = bool("bypass_local"),
                split = str("split").ifEmpty { "full" },
                networks = strings("networks"),
                excludedApps = strings("excluded_apps"),
                includedApps = strings("included_apps"),
            )
        } catch (_: Exception) {
            null
        }
    }
}
