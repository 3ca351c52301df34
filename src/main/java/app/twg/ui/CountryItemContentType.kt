/*
 * Maps a lazy-list index to a content type by applying contentType to that node.
 */
package app.twg.ui

import app.twg.Node

class CountryItemContentType(
    private val contentType: (Node) -> Any?,
    private val items: List<Node>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {

        return contentType(items[index])
    }
}
