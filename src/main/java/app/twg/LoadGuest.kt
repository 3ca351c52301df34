/*
 * Issues the parameterless "guest" call through Core.call and hands back the resulting JsonObject.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun loadGuest(): JsonObject = Core.call("guest")
