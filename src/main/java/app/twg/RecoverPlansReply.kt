/*
 * Requests the same "plans" operation as loadOffersReply, with no parameters, and returns the JSON
 * reply.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun recoverPlansReply(): JsonObject {
    return Core.call("plans")
}
