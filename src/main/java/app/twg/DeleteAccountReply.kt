/*
 * Sends the "delete_account" operation to Core.call, with the given password and code as its
 * parameters.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun deleteAccountReply(password: String, code: String): JsonObject {
    return Core.call("delete_account") {
        it["password"] = password
        it["code"] = code
    }
}
