/*
 * Gives each lazy-list index a content type by running contentType on the node stored there.
 */
package app.twg.ui

import app.twg.Node

class NodeItemContentType(
    private val contentType: (Node) -> Any?,
    private val items: List<Node>,
) : (Int) -> Any? {

    override fun invoke(
        index: Int,
    ): Any? {

        return contentType(items[index])
    }
}
