package app.twg.ui

// Default content type for lazy items: none.
object NodesKeyNull : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
