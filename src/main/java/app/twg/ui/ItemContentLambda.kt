/*
 * Renders one lazy-list row by taking the Node at index and passing it, with the stored model,
 * version and callbacks, to CountryLine.
 */
package app.twg.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.twg.Model
import app.twg.Node

private class ItemContentLambda(
    private val items: List<Node>,
    private val model: Model,
    private val version: Int,
    private val back: () -> Unit,
    private val connect: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items; scope is never read.
        val node = items[index]
        CountryLine(model, node, version, back, connect)
    }
}
