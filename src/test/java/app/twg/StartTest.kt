package app.twg

import android.app.NotificationManager
import android.content.Intent
import app.twg.stub.CoreStub
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startShowsHomeWithAGuestAndTheNodes() {
        started()
        assertEquals(true, model.me?.guest)
        assertTrue(shows(text(R.string.guest_no_plan)))
        assertTrue(shows(text(R.string.not_connected)))
        assertTrue(shows(text(R.string.automatic), substring = true))
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(setOf("tunnel", "alerts"), channels.toSet())
        assertTrue(activity.getSharedPreferences("twg", 0).getBoolean("locale_migrated", false))
        assertNotNull(CoreStub.session)
    }

    @Test
    fun serverDownThenRetry() {
        CoreStub.unreachable = true
        launch()
        waitUntil { model.serverDown }
        assertTrue(shows(text(R.string.server_unreachable)))
        CoreStub.unreachable = false
        tap(text(R.string.retry))
        started()
        assertFalse(model.serverDown)
        // The site, payment methods and update check follow the sign-in, each on its own.
        waitUntil { model.payMethods.isNotEmpty() && model.support != null && model.update != null }
        assertEquals(listOf("alipay", "wxpay"), model.payMethods.map { it.paytype })
    }

    @Test
    fun refreshRecoversFromASignedOutSessionAndParsesTheReplies() {
        started()
        claimDaily()
        Core.call("logout")
        model.refresh()
        waitUntil { log().lines().dropWhile { "logout" !in it }.any { "guest: ok" in it } }
        waitUntil { model.me?.plan != null }
        val me = model.me!!
        assertTrue(me.guest)
        assertEquals(me.deviceId, me.devices.single().first)
        val plan = me.plan!!
        assertTrue(plan.expiresAt!! > System.currentTimeMillis() / 1000)
        val paid = model.nodes.single { it.id == "hk-1" }
        assertFalse(paid.allowed)
        assertEquals("hk", paid.country)
        assertEquals(14, paid.busy)
        assertEquals("jp", model.nodes.single { it.id == "jp-osa-1" }.country)
    }

    @Test
    fun siteLinksOpenInTheBrowser() {
        started()
        waitUntil { model.support != null }
        tap(text(R.string.settings))
        for ((label, url) in listOf(
            model.support!!.second to model.support!!.first,
            text(R.string.privacy_policy) to model.privacyUrl,
            text(R.string.terms) to model.termsUrl,
        )) {
            tap(label)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
            assertTrue(url.startsWith("https://"))
        }
    }

    @Test
    fun updateOfferedDismissedRequiredAndUpToDate() {
        started()
        waitUntil { model.update != null }
        assertTrue(shows(text(R.string.new_version, model.update!!.first)))
        assertTrue(shows(model.updateNotes))
        tap(text(R.string.later))
        assertFalse(shows(text(R.string.new_version_title)))
        // An explicit check from Settings offers the dismissed release again.
        tap(text(R.string.settings))
        tap(text(R.string.check_update))
        waitUntil { shows(text(R.string.new_version_title)) }
        tap(text(R.string.later))
        // A release that this version is too old for can't be dismissed.
        CoreStub.release = JsonObject(CoreStub.release!! + ("min_version" to JsonPrimitive("0.1.90")))
        model.checkUpdate()
        waitUntil { model.updateRequired }
        assertTrue(shows(text(R.string.update_needed_title)))
        assertFalse(shows(text(R.string.later)))
        CoreStub.release = null
        tap(text(R.string.check_update))
        waitUntil { shows(text(R.string.up_to_date)) }
    }

    @Test
    fun exportLogsSharesTheDiagnosticsWithTheLogTail() {
        started()
        tap(text(R.string.settings))
        tap(text(R.string.export_logs))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("app.twg.files", uri.authority)
        val shared = activity.contentResolver.openInputStream(uri)!!.reader().readText()
        assertTrue(shared.contains("---- twg.log ----"))
        assertTrue(shared.contains("signed_in: ok"))
    }

    @Test
    fun telemetryIsFlushedToTheCoreAtMostOnceAMinute() {
        started()
        waitUntil { CoreStub.eventsAccepted > 0 }
        val types = CoreStub.lastEvents!!.map { (it as JsonObject)["type"].toString().trim('"') }
        assertTrue("app_start" in types)
        val accepted = CoreStub.eventsAccepted
        // A page view is recorded, and the next flush is a minute away.
        tap(text(R.string.settings))
        val later = System.currentTimeMillis() + 5_000
        waitUntil { System.currentTimeMillis() > later }
        assertEquals(accepted, CoreStub.eventsAccepted)
    }

    @Test
    fun batteryAdviceAfterTheFirstConnectionAndAServiceNote() {
        started()
        waitUntil { model.update != null }
        tap(text(R.string.later))
        claimDaily()
        connect()
        waitUntil { model.batteryAdvice }
        assertTrue(shows(text(R.string.battery_text)))
        tap(text(R.string.later))
        assertFalse(model.batteryAdvice)
        assertTrue(model.settings.batteryAdviceShown)
        // A note the service posts (as its node walk does) shows for a while, then goes.
        val note = text(R.string.node_moved, text(R.string.country_jp))
        TunnelService::class.java.getDeclaredField("note").apply { isAccessible = true }.set(null, note)
        waitUntil { shows(note) }
        waitUntil { model.note == null }
    }
}
