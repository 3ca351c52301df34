/*
 * Supplies a null content type for any node passed in, whatever it holds.
 */
package app.twg.ui

import app.twg.Node

object NullNodeItemContentType : (Node) -> Nothing? {

    override fun invoke(node: Node): Nothing? {

        return null
    }
}
