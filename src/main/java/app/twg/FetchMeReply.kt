package app.twg

import kotlinx.serialization.json.JsonObject

/** Account status from the core. */
suspend fun fetchMeReply(): JsonObject = Core.call("me")
