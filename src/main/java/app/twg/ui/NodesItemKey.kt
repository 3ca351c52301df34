package app.twg.ui

class NodesItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
	/**
	 * Key of the item at index. An out-of-range index throws IndexOutOfBoundsException.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
