/*
 * Requests the "plans" operation from Core.call with no parameters and returns the JSON reply.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun loadOffersReply(): JsonObject {
    return Core.call("plans")
}
