package app.twg.ui

class NodesTypeByIndex<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : (Int) -> Any? {
    /**
     * Content type of the item at position p1, which must index into items.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
