package app.twg.ui

class NodesKeyByIndex<T>(private val key: Function1<T, Any>, private val items: List<T>) : (Int) -> Any? {
    /**
     * Maps a position to its item's key; index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
