/*
 * Hands the connection request to Connection.prepare and returns its JSON reply as it comes back.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun prepareReply(request: ConnectionRequest): JsonObject {
    return Connection.prepare(request)
}
