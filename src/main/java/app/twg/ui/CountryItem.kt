/*
 * Draws one country row for a lazy list as a composable lambda object. The row shows a flag, the
 * country name and, when no search needle is set, a chevron button that adds the country to or
 * removes it from the shared opened set. Tapping the row acts on the country's best node. If that
 * node is allowed, it selects it, goes back and connects. If not, it loads offers and opens plans.
 */
package app.twg.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.Model
import app.twg.R

private class CountryItem(
    private val opened: MutableState<Set<String>>,
    private val country: String,
    private val needle: String,
    private val model: Model,
    private val back: () -> Unit,
    private val connect: () -> Unit,
    private val openPlans: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
	@Composable override fun invoke(item: LazyItemScope) {
		// True only while the country is not in opened and the needle is empty. With any needle it
		// is false, so a toggle would remove the country.
		val showNodes = country !in opened.value && needle.isEmpty()
		val node = model.bestIn(country)
		// Selected means the best node's id is the one stored in settings. The row then gets the
		// accent colour at 22% alpha.
		val selected = node != null && model.settings.selectedNode == node.id
		// Keyed on showNodes, so the lambda adds the country when it is absent and removes it when
		// present. It reads opened.value at call time.
		val toggle = remember(showNodes, country) {
			{ opened.value = if (showNodes) opened.value + country else opened.value - country }
		}
		// Without a best node the row only expands or collapses the country.
		val onClick = remember(node, toggle, model, back, connect, openPlans) {
			{
				if (node == null) toggle()
				else if (node.allowed) {
					model.selectNode(node.id)
					back()
					connect()
				} else {
					model.loadOffers()
					openPlans()
				}
			}
		}
		Row(
			Modifier
				.fillMaxWidth()
				.clip(RoundedCornerShape(10.dp))
				.background(if (selected) accent.copy(.22f) else Color.Transparent)
				.clickable(onClick = onClick)
				.padding(start = 6.dp, top = 2.dp, bottom = 2.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			Flag(country, Modifier.size(24.dp, 16.dp))
			Spacer(Modifier.width(10.dp))
			Text(countryName(country), Modifier.weight(1f), color = text, fontSize = 15.sp)
			if (needle.isEmpty()) {
				// The same label serves as the click label and the content description of the 48dp
				// button.
				val label = stringResource(if (showNodes) R.string.cd_show_nodes else R.string.cd_hide_nodes)
				Box(
					Modifier
						.size(48.dp)
						.clip(RoundedCornerShape(10.dp))
						.clickable(onClickLabel = label, onClick = { toggle() })
						.semantics { contentDescription = label },
					contentAlignment = Alignment.Center,
				) {
					Box(Modifier.rotate(if (showNodes) 90f else -90f)) { Chevron() }
				}
			} else Spacer(Modifier.height(44.dp))
		}
	}
}
