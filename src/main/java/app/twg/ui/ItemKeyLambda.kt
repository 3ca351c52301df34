/*
 * Turns a row index into a key by applying key to the Node at that index.
 */
package app.twg.ui

import app.twg.Node

private class ItemKeyLambda(
 private val key: (Any?) -> Any?,
 private val items: List<Node>
) : Function1<Int, Any?> {
 override fun invoke(index: Int) = key(items[index])
}
