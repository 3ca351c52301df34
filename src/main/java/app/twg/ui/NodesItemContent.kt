package app.twg.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.twg.Model
import app.twg.Node

class NodesItemContent(private val items: List<Node>, private val model: Model, private val version: Int, private val back: () -> Unit) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // Renders the node at position p2; version and back pass to NodeLine unchanged.
        val it = items[p2]
        NodeLine(model, it, version, back)
    }
}
