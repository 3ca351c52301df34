/*
 * Turns a row index into a content type by applying contentType to the Node at that index.
 */
package app.twg.ui

import app.twg.Node

private class ItemContentTypeLambda2(
 private val contentType: (Any?) -> Any?,
 private val items: List<Node>
) : Function1<Int, Any?> {
 override fun invoke(index: Int) = contentType(items[index])
}
