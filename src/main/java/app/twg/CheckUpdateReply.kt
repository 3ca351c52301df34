/*
 * Requests the "update" operation from Core.call with no parameters and returns the JSON reply.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun checkUpdateReply(): JsonObject {
    return Core.call("update")
}
