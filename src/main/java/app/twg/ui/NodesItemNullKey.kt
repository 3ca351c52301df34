/*
 * Item mapper that returns null for every item it is given.
 */
package app.twg.ui

object NodesItemNullKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
