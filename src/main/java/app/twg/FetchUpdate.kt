package app.twg

import kotlinx.serialization.json.JsonObject

/** Update check through the core. */
suspend fun fetchUpdate(): JsonObject = Core.call("update")
