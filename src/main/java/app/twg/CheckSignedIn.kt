/*
 * Asks Core.call for the "signed_in" reply and returns that JSON object unchanged.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun checkSignedIn(): JsonObject = Core.call("signed_in")
