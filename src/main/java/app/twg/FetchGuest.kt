package app.twg

import kotlinx.serialization.json.JsonObject

/** Guest sign-in through the core. */
suspend fun fetchGuest(): JsonObject = Core.call("guest")
