package app.twg

import kotlinx.serialization.json.JsonObject

/** Plan list from the core. */
suspend fun fetchPlans(): JsonObject = Core.call("plans")
