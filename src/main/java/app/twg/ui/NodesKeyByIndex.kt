package app.twg.ui

class NodesKeyByIndex<T>(private val key: Function1<T, Any>, private val items: List<T>) : (Int) -> Any? {
    /**
     * Maps a position to its item's key; p1 must index into items.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
