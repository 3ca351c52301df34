package app.twg.ui

// Default content type for lazy items: none.
object NodesNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
