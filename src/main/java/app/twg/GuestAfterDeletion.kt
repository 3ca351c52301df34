package app.twg

import kotlinx.serialization.json.JsonObject

/**
 * The guest sign-in that follows an account deletion; it sends no password or code.
 */
suspend fun guestAfterDeletion(): JsonObject {
    return Core.call("guest")
}
