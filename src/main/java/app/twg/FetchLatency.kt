package app.twg

import kotlinx.serialization.json.JsonObject

/** Latency measurement from the core. */
suspend fun fetchLatency(): JsonObject = Core.call("latency")
