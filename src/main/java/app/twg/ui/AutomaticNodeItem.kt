/*
 * Draws the lazy-list row for the automatic node choice; tapping it clears the stored node through
 * the model, then calls back.
 */
package app.twg.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.twg.Model
import app.twg.R

internal class AutomaticNodeItem(private val model: Model, private val back: () -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // With no automatic node, the label omits the parenthesized node name.
        val auto = model.automatic()
        NodeRow(
            null,
            stringResource(R.string.automatic) + (auto?.let { " (${it.nodeLabel(model.nodes)})" } ?: ""),
            null,
            model.settings.selectedNode.isEmpty(), false,
        ) { model.selectNode(null); back() }
    }
}
