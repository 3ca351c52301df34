package app.twg.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.twg.Model
import app.twg.Node

class NodesItemContent(private val items: List<Node>, private val model: Model, private val version: Int, private val back: () -> Unit) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Renders the node at index; version and back pass to NodeLine unchanged.
        val node = items[index]
        NodeLine(model, node, version, back)
    }
}
