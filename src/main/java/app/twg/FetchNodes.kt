package app.twg

import kotlinx.serialization.json.JsonObject

/** Node list from the core. */
suspend fun fetchNodes(): JsonObject = Core.call("nodes")
