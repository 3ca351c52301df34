package app.twg

import kotlinx.serialization.json.JsonObject

/** Account status from the core. */
suspend fun fetchMe(): JsonObject = Core.call("me")
