/*
 * Passes the email, with surrounding whitespace trimmed, under the "email" key to the "send_code"
 * call and returns the reply.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun sendCode(email: String): JsonObject = Core.call("send_code") { put("email", email.trim()) }
