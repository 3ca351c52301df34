package app.twg.ui

class NodesItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	/**
	 * Content type of the item at index, which may be null. Indexes outside items throw.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
