/*
 * Returns null as the content type for every node, ignoring its fields.
 */
package app.twg.ui

import app.twg.Node

object NullCountryItemContentType : (Node) -> Nothing? {

    override fun invoke(node: Node): Nothing? {

        return null
    }
}
