/*
 * Sends the "logout" call through Core.call with no parameters and returns the JSON that comes
 * back.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun logout(): JsonObject = Core.call("logout")
