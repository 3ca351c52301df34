package app.twg.ui

class NodesItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
	/**
	 * Key of the item at p1. An out-of-range index throws IndexOutOfBoundsException.
	 */
	override fun invoke(p1: Int): Any = key(items[p1])
}
