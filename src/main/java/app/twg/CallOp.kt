package app.twg

import kotlinx.serialization.json.JsonObject

/** Runs a core op with parameters filled in by [build]. */
suspend fun callOp(op: String, build: MutableMap<String, Any?>.() -> Unit): JsonObject = Core.call(op) { build() }
