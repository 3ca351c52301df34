/*
 * Builds one lazy-list row per index: the node found at that index goes to NodeLine together with
 * the shared model, version and the back, openPlans and connect callbacks.
 */
package app.twg.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.twg.Model
import app.twg.Node

class NodeItemContent(
    private val items: List<Node>,
    private val model: Model,
    private val version: Int,
    private val back: () -> Unit,
    private val openPlans: () -> Unit,
    private val connect: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {

        // An index past the end of items throws.
        val node = items[index]

        NodeLine(
            model = model,
            node = node,
            version = version,
            back = back,
            openPlans = openPlans,
            connect = connect,
        )
    }
}
