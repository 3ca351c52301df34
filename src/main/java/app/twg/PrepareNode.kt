package app.twg

import kotlinx.serialization.json.JsonObject

/** Prepares a connection to [node] with the current settings; split networks are
 *  taken one per line, trimmed, with blank lines dropped. */
suspend fun Model.prepareNode(node: Node): JsonObject = callOp("prepare") {
    put("node_id", node.id)
    put("transport", settings.transport)
    put("adblock", settings.adblock)
    put("port_forward", settings.portForward)
    put("bypass_local", settings.bypassLocal)
    put("split", settings.split)
    // Text " a\n\n b " is sent as ["a", "b"]; an empty setting sends an empty list, never [""].
    put("networks", settings.splitNetworks.lines().map { it.trim() }.filter { it.isNotEmpty() })
}
