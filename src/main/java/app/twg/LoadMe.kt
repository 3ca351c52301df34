/*
 * Fetches the "me" reply through Core.call, passing no arguments, and returns it as a JsonObject.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun loadMe(): JsonObject = Core.call("me")
