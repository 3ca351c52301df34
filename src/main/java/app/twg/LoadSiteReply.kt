/*
 * Requests the "site" operation from Core.call and returns the JSON reply; it is internal, so only
 * this module can call it.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

internal suspend fun loadSiteReply(): JsonObject {
    return Core.call("site")
}
