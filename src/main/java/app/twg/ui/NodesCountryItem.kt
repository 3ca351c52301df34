/*
 * Draws one country's header in a lazy list as a composable function object, reading latencies,
 * the country's best node and the selected node from model. Tapping the main area selects that
 * best node, then calls back and connect; the toggle edits the opened set shared with the list.
 */
package app.twg.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.twg.Model
import app.twg.Node

// Header row of one country in the nodes list: flag, name and best latency,
// plus a toggle that expands or collapses the country's nodes.

class NodesCountryItem(
    private val opened: MutableState<Set<String>>,
    private val country: String,
    private val needle: String,
    private val list: List<Node>,
    private val model: Model,
    private val back: () -> Unit,
    private val connect: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A non-empty needle forces the country open whatever the opened set holds, so while
        // searching the toggle's edits do not visibly collapse it.
        val open = country in opened.value || needle.isNotEmpty()
        // Nodes with no latency entry are skipped. For example, 80, missing and 45 give 45; if
        // none are measured, best is null and no ms label shows.
        val best = list.mapNotNull { model.latency[it.id] }.minOrNull()
        val bestNode = model.bestIn(country)
        // The row is tinted only when the selected node is the one bestIn returns, not merely any
        // node of this country.
        val isBestActive = bestNode != null && model.settings.selectedNode == bestNode.id
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(if (isBestActive) accent.copy(0.22f) else Color.Transparent),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Whole row picks the best node of the country.
            Row(
                Modifier.weight(1f).clickable {
                    // Does nothing when the country has no best node; otherwise it selects first,
                    // so connect runs with the new selection.
                    bestNode?.let { model.selectNode(it.id); back(); connect() }
                }.padding(horizontal = 6.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Flag(country, Modifier.size(width = 24.dp, height = 16.dp))
                Spacer(Modifier.width(10.dp))
                Text(
                    countryName(country), color = text, fontSize = 15.sp,
                    modifier = Modifier.weight(1f),
                )
                best?.let { Text("$it ms", color = latencyColor(it), fontSize = 12.sp) }
            }
            // Expand/collapse toggle far right, with its own hit area separate from the row tap.
            Box(
                Modifier.clickable {
                        // Builds a new set and assigns it to the state, which is the write Compose
                        // observes to recompose.
                        opened.value = if (open) opened.value - country else opened.value + country
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text(
                    if (open) "▾" else "▸",
                    color = dim, fontSize = 13.sp,
                )
            }
        }
    }
}
