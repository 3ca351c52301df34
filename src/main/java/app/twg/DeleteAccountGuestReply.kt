package app.twg

import kotlinx.serialization.json.JsonObject

/**
 * Guest deletion uses the guest op and sends no password or code.
 */
suspend fun deleteAccountGuestReply(): JsonObject {
    return Core.call("guest")
}
