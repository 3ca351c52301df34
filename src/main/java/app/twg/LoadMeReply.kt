/*
 * Makes the same parameterless "me" call as loadMe and returns its JSON reply.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun loadMeReply(): JsonObject = Core.call("me")
