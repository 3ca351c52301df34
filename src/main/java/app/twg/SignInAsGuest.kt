/*
 * Issues the same argument-free "guest" call as loadGuest and returns its JSON reply.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun signInAsGuest(): JsonObject = Core.call("guest")
