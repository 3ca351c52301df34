/*
 * Turns a lazy-list index into an item key by passing that node to key.
 */
package app.twg.ui

import app.twg.Node

class CountryItemKey(
    private val key: (Node) -> Any,
    private val items: List<Node>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {

        return key(items[index])
    }
}
