/*
 * Builds the node picker and the node rows that Home reuses. NodesPage filters nodes by the search
 * text, then lays out a lazy list in this order: the automatic choice, favourites and recent (only
 * while not searching), and countries grouped with their nodes. A country's nodes show when it is
 * in the opened set or while searching. Every node row goes through NodeChoice and pick. Locked
 * nodes load offers and open Plans, and any other node is selected before going back and
 * connecting or switching. LocalOpenPlans carries the Plans callback to country rows through
 * composition.
 */
package app.twg.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.Model
import app.twg.Node
import app.twg.R

/** Opens the Plans page, for node rows whose callers don't hand it on. */
private val LocalOpenPlans = staticCompositionLocalOf<() -> Unit> { {} }

/** A node's label among all nodes: its country, and its name when the country has several. */
@Composable
internal fun Node.nodeLabel(nodes: List<Node>): String =
    countryName(country) + if (nodes.count { it.country == country } > 1) " · $name" else ""

/**
 * One row of the node list. A null node is the automatic choice; a locked node needs another plan.
 */
@Composable
internal fun NodeRow(
    node: Node?,
    label: String,
    latency: Int?,
    selected: Boolean,
    locked: Boolean,
    favorite: Boolean? = null,
    onFavorite: () -> Unit = {},
    onClick: () -> Unit,
) {
    // Selected rows get an accent tint. The whole row is the click target, apart from the star.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(RoundedCornerShape(10.dp))
            .background(if (selected) accent.copy(.22f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A real node shows its flag. The automatic choice (null node) shows an accent dot
        // instead.
        if (node != null) Flag(node.country, Modifier.size(24.dp, 16.dp))
        else Box(Modifier.size(16.dp).clip(CircleShape).background(accent))
        Spacer(Modifier.width(10.dp))
        // Locked rows are dimmed and marked with a crown.
        Text(label, color = if (locked) dim else text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (locked) Crown(Modifier.padding(end = 8.dp).size(16.dp, 12.dp))
        // Latency appears only when known. The busy percentage appears only for a real node.
        latency?.let { Text("$it ms", color = latencyColor(it), fontSize = 12.sp) }
        node?.let { Text(" · ${it.busy}%", color = dim, fontSize = 12.sp) }
        // A null favorite hides the star entirely, as on Home.
        if (favorite != null) {
            val cd = stringResource(if (favorite) R.string.cd_favorite_remove else R.string.cd_favorite_add)
            Text(if (favorite) "★" else "☆", color = if (favorite) gold else dim, fontSize = 18.sp,
                modifier = Modifier.clickable(onClick = onFavorite).semantics { contentDescription = cd }
                    .padding(horizontal = 10.dp))
        }
    }
}

/** A node with its country in the label, as in the favourites and recent lists. */
@Composable
internal fun NodeLine(
    model: Model,
    node: Node,
    version: Int,
    back: () -> Unit,
    openPlans: () -> Unit = {},
    connect: () -> Unit = {},
) = NodeChoice(model, node, node.nodeLabel(model.nodes), version, back, openPlans, connect)

/** A node under its country's header row. */
@Composable
internal fun CountryLine(model: Model, node: Node, version: Int, back: () -> Unit, connect: () -> Unit) =
    NodeChoice(model, node, node.name, version, back, LocalOpenPlans.current, connect)

/**
 * locked is !node.allowed, so rows the plan does not allow show dimmed and route to Plans when
 * picked.
 */
@Composable
private fun NodeChoice(
    model: Model, node: Node, label: String, version: Int,
    back: () -> Unit, openPlans: () -> Unit, connect: () -> Unit,
) {
    // A new version (each settings write) recomposes the row, so selection and favourites are read afresh.
    NodeRow(node, label, model.latency[node.id], model.settings.selectedNode == node.id, !node.allowed, node.id in model.favorites,
        { model.toggleFavorite(node.id) }) { pick(model, node, back, openPlans, connect) }
}

/** Picks a node: a locked one opens Plans; otherwise it is selected and connected (or switched to). */
private fun pick(model: Model, node: Node, back: () -> Unit, openPlans: () -> Unit, connect: () -> Unit) {
    // A locked node is never selected. Offers start loading and the Plans page opens.
    if (!node.allowed) {
        model.loadOffers(); openPlans(); return
    }
    // Selection happens before back and connect, so connecting works on the newly picked node.
    model.selectNode(node.id)
    back()
    connect()
}

@Composable
internal fun NodesPage(model: Model, back: () -> Unit, openPlans: () -> Unit, connectNow: () -> Unit) {
    // The context is needed by switchNode.
    val context = LocalContext.current
    // A node picked while the tunnel is up is switched to; otherwise it connects.
    val connect = { if (!model.switchNode(context)) connectNow() }
    // Search text and the set of expanded countries are both local and reset when the page leaves
    // composition.
    var needle by remember { mutableStateOf("") }
    val opened = remember { mutableStateOf(setOf<String>()) }
    // Reading settingsVersion here recomposes the page after settings writes, and the value is
    // passed on to each row.
    val version = model.settingsVersion
    val all = model.nodes
    // A blank search shows every node. Otherwise the trimmed text is matched case-insensitively
    // against name, region and label, so " ber " matches a node named "Berlin".
    val shown = if (needle.isBlank()) all else all.filter { n ->
        listOf(n.name, n.region, n.nodeLabel(all)).any { it.contains(needle.trim(), ignoreCase = true) }
    }
    val favorites = all.filter { it.id in model.favorites }
    // Keeps the order of model.recent and drops ids that no longer match a known node.
    val recent = model.recent.mapNotNull { id -> all.find { it.id == id } }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.nodes), back) {
            // Refresh calls model.measure.
            Button(stringResource(R.string.refresh)) { model.measure() }
        }
        OutlinedTextField(needle, { needle = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.search_nodes)) })
        // Country rows read openPlans from this local instead of taking it as a parameter.
        CompositionLocalProvider(LocalOpenPlans provides openPlans) {
            LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                // LazyColumn keys must be unique. The fixed keys "auto", "f", "r" and "countries",
                // plus the "f", "r", "n" and "c" prefixes, keep a node listed in favourites,
                // recent and its country apart.
                item(key = "auto") { AutomaticNodeItem(model, back)(this) }
                for ((title, list, tag) in listOf(
                    Triple(R.string.favorites, favorites, "f"), Triple(R.string.recent, recent, "r"),
                )) {
                    // Favourites and recent are skipped while searching or when empty, heading
                    // included.
                    if (list.isEmpty() || needle.isNotBlank()) continue
                    item(key = tag) { Section(stringResource(title)) }
                    items(list.size, NodeItemKey({ tag + it.id }, list), NodeItemContentType(NullNodeItemContentType, list)) {
                        NodeItemContent(list, model, version, back, openPlans, connect)(this, it)
                    }
                }
                item(key = "countries") { Section(stringResource(R.string.countries)) }
                // groupBy keeps countries in the order their first node appears.
                for ((country, list) in shown.groupBy { it.country }) {
                    item(key = "c$country") { NodesCountryItem(opened, country, needle, list, model, back, connect)(this) }
                    // A country's nodes show when it is expanded, and for every country while
                    // searching.
                    if (country in opened.value || needle.isNotBlank()) {
                        items(list.size, CountryItemKey({ "n" + it.id }, list), CountryItemContentType(NullCountryItemContentType, list)) {
                            // The 24 dp start padding indents nodes under their country row.
                            Box(Modifier.padding(start = 24.dp)) { CountryItemContent(list, model, version, back, connect)(this@items, it) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A dim section heading with space above, used by both the node list and the account pages.
 */
@Composable
internal fun Section(title: String) =
    Text(title, color = dim, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 4.dp))
