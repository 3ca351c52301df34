/*
 * Builds the settings screen and each subpage it opens, with the page chosen by a single `when` on
 * `page`. Settings are read through `model.settingsVersion`, so the screen is redrawn after each
 * write. Every tunnel setting goes through `change`, which writes the settings, bumps that version
 * and sets a per-page flag that shows the reconnect note. Language, appearance and usage
 * statistics are stored by their own helpers, bypass `change`, and do not show that note.
 * `AppsPage`, `Choice` and `Toggle` build their rows from `Entry`.
 */
package app.twg.ui

import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.BuildConfig
import app.twg.Locales
import app.twg.Model
import app.twg.R
import app.twg.Settings
import app.twg.Telemetry

/** Settings and the pages it opens. */
@Composable
internal fun SettingsPages(model: Model, page: Page, open: (Page) -> Unit, back: () -> Unit) {
    // The context is needed by exporting logs, opening links, and the locale and theme helpers
    // below.
    val context = LocalContext.current
    // Settings are not state: reading settingsVersion recomposes the page after each settings write.
    val s = model.settingsVersion.let { model.settings }
    // Keyed on `page`, so the flag resets whenever another page is shown, and the reconnect note
    // only covers changes made on the current page.
    var changed by remember(page) { mutableStateOf(false) }
    // Each change of the tunnel's settings is stored, bumps settingsVersion and applies on the next connection.
    val change = { write: Settings.() -> Unit -> s.write(); model.settingsVersion++; changed = true }
    // `getValue` throws for a page that is missing from `TITLES`, so every page routed to this
    // composable needs a title entry.
    PageColumn(stringResource(TITLES.getValue(page)), back) {
        when (page) {
            Page.Settings -> {
                // Entries appear in this fixed order, and each one opens its subpage through the
                // caller's `open`.
                for (p in listOf(Page.Protocol, Page.Split, Page.Apps, Page.AdBlock, Page.PortForward, Page.Language, Page.Appearance)) {
                    Entry(stringResource(TITLES.getValue(p))) { open(p) }
                }
                // A local copy of the telemetry flag, set together with the stored value, so the
                // switch flips at once without waiting for a recomposition from elsewhere.
                var stats by remember { mutableStateOf(Telemetry.getEnabled()) }
                Toggle(stringResource(R.string.usage_stats), stringResource(R.string.usage_stats_hint), stats) {
                    Telemetry.setEnabled(it); stats = it
                }
                Entry(stringResource(R.string.export_logs), stringResource(R.string.export_logs_hint)) { model.exportLogs(context) }
                // Starts false on each visit, so the "up to date" hint only appears after a check
                // in this visit finds nothing newer.
                var upToDate by remember { mutableStateOf(false) }
                Entry(stringResource(R.string.check_update), if (upToDate) stringResource(R.string.up_to_date) else null) {
                    // An explicit check shows the offered release again, even one dismissed with "Later".
                    model.updateDismissed = null
                    // The callback sets `upToDate` to the opposite of `available`, so a check that
                    // finds a release leaves the hint hidden.
                    model.checkUpdate { available -> upToDate = !available }
                }
                // The support row only appears when the model has a support pair, destructured
                // here into its link and label.
                model.support?.let { (url, label) -> Entry(label, stringResource(R.string.support_hint)) { openPayUrl(context, url) } }
                Entry(stringResource(R.string.privacy_policy)) { openPayUrl(context, model.privacyUrl) }
                Entry(stringResource(R.string.terms)) { openPayUrl(context, model.termsUrl) }
                Text(stringResource(R.string.about) + " · " + BuildConfig.VERSION_NAME, color = dim, fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 12.dp))
            }
            // The stored values are "auto", "quic" and "tcp", and the radio is on for the one
            // equal to `s.transport`; a stored value matching none of them leaves all three off.
            Page.Protocol -> for ((value, label, hint) in listOf(
                Triple("auto", R.string.protocol_smart, R.string.protocol_smart_hint),
                Triple("quic", R.string.protocol_udp, R.string.protocol_udp_hint),
                Triple("tcp", R.string.protocol_tcp, R.string.protocol_tcp_hint),
            )) Choice(stringResource(label), stringResource(hint), s.transport == value) { change { transport = value } }
            Page.Split -> {
                for ((value, label, hint) in listOf(
                    Triple("full", R.string.split_full, R.string.split_full_hint),
                    Triple("exclude", R.string.split_exclude, R.string.split_exclude_hint),
                    Triple("include", R.string.split_include, R.string.split_include_hint),
                )) Choice(stringResource(label), stringResource(hint), s.split == value) { change { split = value } }
                // The networks field is hidden in "full" mode. Each keystroke is written through
                // `change`, so every edit is stored and redraws the page.
                if (s.split != "full") {
                    OutlinedTextField(s.splitNetworks, { v -> change { splitNetworks = v } }, Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.networks_hint)) }, minLines = 3)
                }
                Toggle(stringResource(R.string.bypass_local), stringResource(R.string.bypass_local_hint), s.bypassLocal) {
                    change { bypassLocal = it }
                }
            }
            // The page gets `change` itself, so its picks also set the reconnect note on this
            // page.
            Page.Apps -> AppsPage(model, change)
            Page.AdBlock -> {
                Text(stringResource(R.string.adblock_text), color = dim, fontSize = 13.sp)
                Toggle(stringResource(R.string.adblock_toggle), stringResource(R.string.adblock_toggle_hint), s.adblock) {
                    change { adblock = it }
                }
            }
            Page.PortForward -> {
                Text(stringResource(R.string.port_forward_text), color = dim, fontSize = 13.sp)
                Toggle(stringResource(R.string.port_forward), stringResource(R.string.port_forward_hint), s.portForward) {
                    change { portForward = it }
                }
                // The port only counts while connected and when it is greater than 0. For example,
                // port 0 while connected, or any port while disconnected, shows the "shown when
                // connected" text instead.
                val port = model.status.forwardedPort.takeIf { model.status.phase == "connected" && it > 0 }
                Text(port?.let { stringResource(R.string.your_port, it) } ?: stringResource(R.string.shown_when_connected),
                    color = text, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
            }
            Page.Language -> {
                // The current locale tag is compared with each choice, so exactly the matching
                // radio is on.
                val current = Locales.current(context)
                // `zip` pairs `CHOICES` with four labels and stops at the shorter list, so only as
                // many choices as there are labels are shown.
                for ((tag, label) in Locales.CHOICES.zip(listOf(R.string.language_system, R.string.language_zh, R.string.language_zh_tw, R.string.language_en))) {
                    Choice(stringResource(label), null, current == tag) { Locales.set(context, tag) }
                }
            }
            Page.Appearance -> {
                // The stored mode is not state: the radio follows the tap, also when the effective theme stays.
                var current by remember { mutableStateOf(ThemeMode.current(context)) }
                // Three modes are paired with three labels. Only "system" gets a hint line.
                for ((mode, label) in ThemeMode.CHOICES.zip(listOf(R.string.appearance_system, R.string.appearance_light, R.string.appearance_dark))) {
                    Choice(stringResource(label), if (mode == "system") stringResource(R.string.appearance_system_hint) else null,
                        current == mode) { ThemeMode.set(context, mode); current = mode }
                }
            }
            else -> Unit
        }
        // Shown after any `change` made during this visit to the page.
        if (changed) Text(stringResource(R.string.applies_after_reconnect), color = amber, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 10.dp))
    }
}

/**
 * The title resource of each page. It is used for the page heading and for the entries on the main
 * settings page.
 */
private val TITLES = mapOf(
    Page.Settings to R.string.settings, Page.Protocol to R.string.protocol, Page.Split to R.string.split_tunnel,
    Page.Apps to R.string.apps, Page.AdBlock to R.string.adblock, Page.PortForward to R.string.port_forward,
    Page.Language to R.string.language, Page.Appearance to R.string.appearance,
)

/** Include or exclude mode, and the installed apps picked for it (comma-separated package names). */
@Composable
private fun AppsPage(model: Model, change: (Settings.() -> Unit) -> Unit) {
    // Reading settingsVersion redraws the page after each pick, so picks on one visit add up.
    val s = model.settingsVersion.let { model.settings }
    // Package names and labels come from the package manager. The app's own package is filtered
    // out just below.
    val pm = LocalContext.current.packageManager
    val own = LocalContext.current.packageName
    // The list is built once per visit, with labels compared in lower case, so "bank" sorts before
    // "Camera".
    val apps = remember {
        pm.getInstalledApplications(PackageManager.GET_META_DATA).filter { it.packageName != own }
            .map { it.packageName to pm.getApplicationLabel(it).toString() }.sortedBy { it.second.lowercase() }
    }
    // The tunnel includes only the listed apps when includedApps has any, else it excludes excludedApps.
    var include by remember { mutableStateOf(s.includedApps.isNotEmpty()) }
    // Splitting on commas and dropping blanks turns "" into an empty list and "a,,b" into [a, b].
    val picked = (if (include) s.includedApps else s.excludedApps).split(',').filter { it.isNotBlank() }
    for ((mode, label, hint) in listOf(
        Triple(false, R.string.apps_mode_exclude, R.string.apps_exclude_hint),
        Triple(true, R.string.apps_mode_include, R.string.apps_include_hint),
    )) Choice(stringResource(label), stringResource(hint), include == mode) {
        // The picked apps move to the other list with the mode.
        val moved = picked.joinToString(",")
        // Only a real switch writes anything. For example, with exclude holding "a,b", tapping
        // include stores includedApps "a,b" and excludedApps "". Tapping the current mode stores
        // nothing.
        if (include != mode) change { includedApps = if (mode) moved else ""; excludedApps = if (mode) "" else moved }
        // With no picks, the switch only changes this local state: `includedApps` stays empty, so
        // the next visit starts in exclude mode again.
        include = mode
    }
    Section(stringResource(if (include) R.string.apps_included else R.string.apps_excluded))
    for ((pkg, name) in apps) {
        // Membership is checked against the list parsed above, so the checkbox matches the stored
        // string.
        val on = pkg in picked
        Entry(name, pkg, trailing = { Checkbox(on, null) }) {
            // A tap toggles one package. For example, picked [a] and a tap on b gives "a,b", while
            // a second tap on b gives "a" again.
            val next = (if (on) picked - pkg else picked + pkg).joinToString(",")
            change { if (include) includedApps = next else excludedApps = next }
        }
    }
}

/**
 * The radio has no handler of its own, so the whole row takes the tap.
 */
@Composable
private fun Choice(label: String, hint: String?, selected: Boolean, onClick: () -> Unit) =
    Entry(label, hint, trailing = { RadioButton(selected, null) }, onClick = onClick)

/**
 * A tap anywhere on the row passes the flipped value, and the switch itself has no handler.
 */
@Composable
private fun Toggle(label: String, hint: String?, on: Boolean, onChange: (Boolean) -> Unit) =
    Entry(label, hint, trailing = { Switch(on, null) }) { onChange(!on) }
