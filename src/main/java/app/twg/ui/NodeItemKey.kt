/*
 * Looks up the node at an index and returns key applied to it.
 */
package app.twg.ui

import app.twg.Node

class NodeItemKey(
    private val key: (Node) -> Any,
    private val items: List<Node>,
) : (Int) -> Any {

    override fun invoke(
        index: Int,
    ): Any {

        return key(items[index])
    }
}
