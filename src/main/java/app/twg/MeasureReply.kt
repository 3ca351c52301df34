/*
 * Requests the "latency" operation from Core.call and returns the raw JSON reply; it is internal
 * to this module.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

internal suspend fun measureReply(): JsonObject {
    return Core.call("latency")
}
