package app.twg

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.twg.stub.CoreStub
import app.twg.stub.ShadowVpnBuilder
import app.twg.ui.ThemeMode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun back() {
        compose.onNodeWithContentDescription(text(R.string.cd_back)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun settingsPagesChangeWhatTheNextConnectionSends() {
        for ((pkg, label) in listOf("org.example.browser" to "Browser", "org.example.mail" to "Mail")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        started()
        claimDaily()
        tap(text(R.string.settings))
        tap(text(R.string.protocol))
        tap(text(R.string.protocol_tcp))
        assertTrue(shows(text(R.string.applies_after_reconnect)))
        back()
        tap(text(R.string.split_tunnel))
        tap(text(R.string.split_exclude))
        compose.onNode(hasSetTextAction()).performTextInput("10.0.0.0/8\n\n 192.168.1.0/24 ")
        tap(text(R.string.bypass_local))
        back()
        tap(text(R.string.apps))
        tap(text(R.string.apps_mode_include))
        // Both picks of one visit are kept.
        tap("Browser")
        tap("Mail")
        back()
        tap(text(R.string.adblock))
        tap(text(R.string.adblock_toggle))
        back()
        tap(text(R.string.port_forward))
        tap(text(R.string.port_forward_hint))
        back()
        back()
        connect()
        val sent = CoreStub.lastPrepare!!
        assertEquals("tcp", sent["transport"]!!.jsonPrimitive.content)
        assertEquals("exclude", sent["split"]!!.jsonPrimitive.content)
        assertEquals(JsonArray(listOf(JsonPrimitive("10.0.0.0/8"), JsonPrimitive("192.168.1.0/24"))), sent["networks"])
        assertEquals("false", sent["bypass_local"]!!.jsonPrimitive.content)
        assertEquals("true", sent["adblock"]!!.jsonPrimitive.content)
        assertEquals("true", sent["port_forward"]!!.jsonPrimitive.content)
        assertEquals(listOf("org.example.browser", "org.example.mail"), ShadowVpnBuilder.last!!.allowedApps)
        assertTrue(model.status.forwardedPort > 0)
        assertTrue(shows(text(R.string.your_port, model.status.forwardedPort)))
    }

    @Test
    fun languageAppearanceAndUsageStatistics() {
        started()
        tap(text(R.string.settings))
        tap(text(R.string.appearance))
        tap(text(R.string.appearance_dark))
        waitUntil { activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES }
        assertEquals("dark", ThemeMode.current(activity))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        back()
        // Turning usage statistics off drops what is queued; nothing is sent while off.
        tap(text(R.string.usage_stats))
        assertFalse(Telemetry.getEnabled())
        val accepted = CoreStub.eventsAccepted
        runBlocking { Telemetry.flush() }
        assertEquals(accepted, CoreStub.eventsAccepted)
        tap(text(R.string.usage_stats))
        Telemetry.record("after")
        runBlocking { Telemetry.flush() }
        assertEquals(listOf("after"), CoreStub.lastEvents!!.map { it.jsonObject["type"]!!.jsonPrimitive.content })
        tap(text(R.string.language))
        tap(text(R.string.language_zh))
        assertEquals("zh-CN", Locales.current(activity))
        // The system's part: it applies the app's language and recreates the activity, which shows
        // the same page in Simplified Chinese.
        RuntimeEnvironment.setQualifiers("+zh-rCN")
        recreate()
        waitUntil { shows("简体中文") && shows(activity.getString(R.string.language)) }
        assertEquals("语言", activity.getString(R.string.language))
    }
}
