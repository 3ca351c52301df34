package app.twg.ui

class NodesTypeByIndex<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : (Int) -> Any? {
    /**
     * Content type of the item at index, which must lie within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
