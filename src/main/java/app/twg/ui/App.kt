/*
 * Hosts the root screen. A saveable stack of Page values decides which page composes: open pushes,
 * back pops, and the system Back button pops while more than one page is stacked. Each page change
 * is reported to the model through view. Home reads connection phase, chosen node, traffic
 * figures, plan and server reachability from Model and routes taps to other pages or to connect
 * and disconnect. Overlays is composed after the page inside the same Box, so its dialogs and
 * bottom messages draw above every page. Header and PageColumn give pages a fixed title row above
 * a scrolling body.
 */
package app.twg.ui

import android.content.Intent
import android.provider.Settings as SystemSettings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.Ending
import app.twg.Model
import app.twg.R

/** The app's screen: one page at a time, Back going to the previous one, and the app-wide dialogs. */
@Composable
fun App(model: Model, connect: () -> Unit) {
    // Saved, so a recreated activity (a new theme or language) stays on its page.
    var stack by rememberSaveable { mutableStateOf(listOf(Page.Home)) }
    // The stack starts with Home and back never pops the last entry, so last() always has a page.
    val page = stack.last()
    // Pushing does not check for duplicates, so opening the same page twice stacks it twice.
    val open = { p: Page -> stack = stack + p }
    // On the root page back does nothing.
    val back = { if (stack.size > 1) stack = stack.dropLast(1) }
    // Disabled at the root, so there the system handles Back with its default behaviour.
    BackHandler(enabled = stack.size > 1) { back() }
    // Keyed on page, so it runs again on every change of the top page, including after a back.
    LaunchedEffect(page) { model.view(page.name) }
    Box(Modifier.fillMaxSize().background(palette.background).systemBarsPadding().padding(horizontal = 16.dp)) {
        // Any page not listed here goes to SettingsPages, which gets page itself to choose what to
        // show.
        when (page) {
            Page.Home -> Home(model, open, connect)
            Page.Nodes -> NodesPage(model, back, { open(Page.Plans) }, connect)
            Page.Plans -> PlansPage(model, back)
            Page.Account -> AccountPage(model, open, back)
            Page.Profile -> ProfilePage(model, back)
            else -> SettingsPages(model, page, open, back)
        }
        // Composed last in the Box, so it draws over the page.
        Overlays(model)
    }
}

/** A page's top row: back, title and the page's own actions. */
@Composable
internal fun Header(title: String, back: () -> Unit, actions: @Composable () -> Unit = {}) {
    // Read outside the semantics block, because stringResource is composable and cannot be called
    // inside that lambda.
    val cd = stringResource(R.string.cd_back)
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back arrow is clickable text labelled for accessibility. Its end padding sits after
        // clickable, so the gap is not part of the touch area.
        Text("‹", color = text, fontSize = 28.sp, modifier = Modifier.clickable(onClick = back)
            .semantics { contentDescription = cd }.padding(end = 14.dp))
        // weight(1f) takes the free width, pushing actions to the row's end.
        Text(title, color = text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        actions()
    }
}

/** A page under its header; the page scrolls, the header stays. */
@Composable
internal fun PageColumn(title: String, back: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Header(title, back)
        // Only this inner column scrolls, so the header stays fixed.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { content() }
    }
}

@Composable
private fun Home(model: Model, open: (Page) -> Unit, connect: () -> Unit) {
    val context = LocalContext.current
    val status = model.status
    val phase = status.phase
    // Covers every phase in which the tunnel is starting or running, and decides between the
    // disconnect and connect buttons.
    val up = phase == "connecting" || phase == "connected" || phase == "reconnecting"
    // Settings are not state: reading settingsVersion recomposes the page after each settings write.
    val picked = model.settingsVersion.let { model.settings.selectedNode.isNotEmpty() }
    val chosen = model.chosen
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.app_name), color = text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            Button(stringResource(R.string.account)) { open(Page.Account) }
            Button(stringResource(R.string.settings)) { open(Page.Settings) }
        }
        // The countries holding at least one favourite node, with duplicates removed by the set.
        val marked = model.nodes.filter { it.id in model.favorites }.map { it.country }.toSet()
        // The boolean argument is true while connecting or reconnecting.
        MapView(Modifier.fillMaxWidth().aspectRatio(2.2f), chosen?.country, marked,
            phase == "connecting" || phase == "reconnecting", accent)
        Text(
            stringResource(when {
                // Connected but unusable is tested before plain connected. Only the plain
                // connected state is shown in green.
                phase == "connected" && model.unusable -> R.string.connected_unusable
                phase == "connected" -> R.string.protected_
                phase == "connecting" -> R.string.connecting
                phase == "reconnecting" -> R.string.reconnecting
                else -> R.string.not_connected
            }),
            color = if (phase == "connected" && !model.unusable) palette.green else text,
            fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 10.dp),
        )
        // The chosen node, automatic when none is picked; it opens the node list.
        val label = when {
            chosen == null -> stringResource(R.string.no_node)
            // An explicitly picked node shows its label alone. Otherwise the model's choice is
            // labelled as automatic, for example "Automatic (Germany · Berlin)" when the country
            // has several nodes.
            picked -> chosen.nodeLabel(model.nodes)
            else -> stringResource(R.string.automatic) + " (${chosen.nodeLabel(model.nodes)})"
        }
        // The latency may be missing for the node, and it is null when no node is chosen.
        NodeRow(chosen, label, chosen?.let { model.latency[it.id] }, false, false) { open(Page.Nodes) }
        Spacer(Modifier.size(10.dp))
        // While up the button disconnects. Otherwise connecting needs a chosen node and goes
        // through the caller's connect.
        if (up) Button(stringResource(R.string.disconnect), enabled = !model.busy) { model.disconnect(context) }
        else Button(stringResource(R.string.connect), enabled = !model.busy && chosen != null, primary = true, onClick = connect)
        if (phase == "connected") {
            Spacer(Modifier.size(10.dp))
            // Shown only when connected. listOfNotNull drops the port entry unless forwardedPort
            // is above zero.
            FlowStats(listOfNotNull(
                stringResource(R.string.protocol) + " " + status.transport,
                stringResource(R.string.latency) + " ${status.rttMs.toInt()} ms",
                stringResource(R.string.received) + " " + formatBytes(status.rxBytes),
                stringResource(R.string.sent) + " " + formatBytes(status.txBytes),
                status.forwardedPort.takeIf { it > 0 }?.let { stringResource(R.string.your_port, it) },
            ).toTypedArray())
        }
        // The plan, or the lack of one; either opens the account.
        val plan = model.me?.plan
        Row(Modifier.fillMaxWidth().padding(top = 14.dp).clip(RoundedCornerShape(10.dp)).background(glass)
            .clickable { open(Page.Account) }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no plan, a null account or a guest gets the guest text. A signed-in user
            // without a plan gets the tap prompt.
            if (plan != null) {
                Crown(Modifier.size(18.dp, 14.dp))
                Spacer(Modifier.width(8.dp))
                Text(plan.name, color = gold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                plan.expiresAt?.let { Text(formatDate(it), color = dim, fontSize = 13.sp) }
            } else Text(stringResource(if (model.me?.guest != false) R.string.guest_no_plan else R.string.no_plan_tap),
                color = amber, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Chevron()
        }
        // The reachability warning and its retry button appear only while model.serverDown is
        // true.
        if (model.serverDown) {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.server_unreachable), color = Red, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Button(stringResource(R.string.retry)) { model.retry() }
            }
        }
    }
}

/** What shows over every page: why a session ended, the update offer, battery advice, notes and errors. */
@Composable
private fun Overlays(model: Model) {
    val context = LocalContext.current
    // The dialog shows while model.ending is set. Both the OK button and an outside tap call
    // dismissEnding.
    model.ending?.let { reason ->
        AlertDialog(
            onDismissRequest = { model.dismissEnding() },
            confirmButton = { Button(stringResource(R.string.ok), primary = true) { model.dismissEnding() } },
            title = { Text(Ending.title(context, reason), color = text) },
            text = { Text(Ending.text(context, reason), color = dim) },
            containerColor = dialogBg,
        )
    }
    // A pair: first is the version, shown and compared with updateDismissed, and second is the URL
    // opened by "update now".
    val update = model.update
    // Shown when an upgrade is forced, or when an update exists and is either required or not yet
    // dismissed for this version. For example, after "later" on version A it stays hidden until an
    // update with a different first arrives.
    if (model.mustUpgrade || (update != null && (model.updateRequired || model.updateDismissed != update.first))) {
        val required = model.mustUpgrade || model.updateRequired
        // Records the dismissal only for an optional update. For a required one both "later" and
        // an outside tap do nothing, so the dialog stays.
        val later = { if (!required && update != null) model.updateDismissed = update.first }
        AlertDialog(
            onDismissRequest = later,
            confirmButton = {
                update?.let { (_, url) -> Button(stringResource(R.string.update_now), primary = true) { openPayUrl(context, url) } }
            },
            dismissButton = { if (!required) Button(stringResource(R.string.later), onClick = later) },
            title = { Text(stringResource(if (required) R.string.update_needed_title else R.string.new_version_title), color = text) },
            text = {
                Column {
                    update?.let { Text(stringResource(R.string.new_version, it.first), color = text) }
                    Text(stringResource(if (required) R.string.update_required_text else R.string.update_optional_text),
                        color = dim, modifier = Modifier.padding(top = 6.dp))
                    if (model.updateNotes.isNotBlank()) Text(model.updateNotes, color = dim, modifier = Modifier.padding(top = 6.dp))
                }
            },
            containerColor = dialogBg,
        )
    }
    // The dialog shows while model.batteryAdvice is true.
    if (model.batteryAdvice) {
        AlertDialog(
            onDismissRequest = { model.batteryAdvice = false },
            confirmButton = {
                Button(stringResource(R.string.battery_allow), primary = true) {
                    // Cleared before the system settings screen opens, so the dialog is gone when
                    // the user returns.
                    model.batteryAdvice = false
                    startOutside(context, Intent(SystemSettings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            },
            dismissButton = { Button(stringResource(R.string.later)) { model.batteryAdvice = false } },
            title = { Text(stringResource(R.string.battery_title), color = text) },
            text = { Text(stringResource(R.string.battery_text), color = dim) },
            containerColor = dialogBg,
        )
    }
    // Note and error stack at the bottom of the screen, note first.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Bottom) {
        for (message in listOfNotNull(model.note, model.error)) {
            // Only the error is red, and tapping it clears model.error. The note has no tap
            // action.
            Text(message, color = if (message == model.error) Red else text, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(10.dp))
                    .background(palette.menu).clickable { if (message == model.error) model.error = null }.padding(12.dp))
        }
    }
}
