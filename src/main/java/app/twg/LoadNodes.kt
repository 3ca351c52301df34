/*
 * Retrieves the "nodes" reply via Core.call without arguments and returns the object.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun loadNodes(): JsonObject = Core.call("nodes")
