package app.twg

import kotlinx.serialization.json.JsonObject

/** Site data from the core. */
suspend fun fetchSite(): JsonObject = Core.call("site")
