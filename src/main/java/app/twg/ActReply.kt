/*
 * Runs Core.call for any operation name, letting the caller fill in its parameter map.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun actReply(op: String, build: (MutableMap<String, Any?>) -> Unit): JsonObject {
    return Core.call(op) { build(it) }
}
