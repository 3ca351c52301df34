package app.twg.ui

class NodesItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	/**
	 * Content type of the item at p1, which may be null. Indexes outside items throw.
	 */
	override fun invoke(p1: Int): Any? = contentType(items[p1])
}
