/*
 * Turns a list of nodes into a lazy-list item builder: each call takes the node at the given index
 * and draws it with CountryLine, passing the shared model, version and callbacks.
 */
package app.twg.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.twg.Model
import app.twg.Node

class CountryItemContent(
    private val items: List<Node>,
    private val model: Model,
    private val version: Int,
    private val back: () -> Unit,
    private val connect: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {

        // An index outside items throws.
        val node = items[index]

        CountryLine(
            model = model,
            node = node,
            version = version,
            back = back,
            connect = connect,
        )
    }
}
