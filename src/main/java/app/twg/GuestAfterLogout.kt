/*
 * Makes the argument-free "guest" call through Core.call and returns its JSON reply as is.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun guestAfterLogout(): JsonObject = Core.call("guest")
