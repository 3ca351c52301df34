package app.twg

import android.app.NotificationManager
import app.twg.stub.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.Service
import android.content.Intent
import android.net.VpnService
import app.twg.stub.CoreStub
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowVpnService
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import org.robolectric.Shadows.shadowOf

class ConnectTest : AppTest() {
    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))

    @Test
    fun connectsThroughConsentAndDisconnects() {
        started()
        claimDaily()
        connect()
        assertTrue(shows(text(R.string.protected_)))
        val ongoing = notifications.getNotification(TunnelService.ONGOING_ID)
        assertEquals(text(R.string.disconnect_short), ongoing.actions.single().title)
        ShadowVpnBuilder.device!!.fileDescriptor.let { java.io.FileOutputStream(it).write(ByteArray(1500)) }
        waitUntil { model.status.txBytes >= 1500 }
        tap(text(R.string.disconnect))
        waitUntil { model.status.phase == "idle" }
        assertTrue(shows(text(R.string.not_connected)))
    }

    @Test
    fun refusedConsentEndsWithTheReason() {
        started()
        claimDaily()
        tap(text(R.string.connect))
        answerDialogs(grant = false)
        waitUntil { model.ending != null }
        assertEquals(Ending.VPN_PERMISSION, model.ending!!.reason)
        assertTrue(shows(text(R.string.end_vpn_permission_text)))
        assertEquals("idle", Core.status()["phase"].toString().trim('"'))
    }

    /** Home's chosen-node row opens the node list. */
    private fun openNodes(chosen: String = text(R.string.automatic)) {
        compose.onNodeWithText(chosen, substring = true).performClick()
        compose.waitForIdle()
    }

    @Test
    fun nodeChoiceRanksSelectsAndRemembers() {
        started()
        claimDaily()
        // The best allowed node by latency and load: a paid-only node with less latency is passed over,
        // and in Japan the busier node with less latency loses.
        assertEquals("sg-1", model.automatic()?.id)
        assertEquals("jp-osa-1", model.bestIn("jp")?.id)
        // The country's row picks its best node and connects.
        openNodes()
        tap(text(R.string.country_jp))
        answerDialogs(grant = true)
        waitUntil { model.status.phase == "connected" }
        assertEquals("jp-osa-1", model.settings.selectedNode)
        assertEquals(listOf("jp-osa-1"), model.recent)
        openNodes(text(R.string.country_jp))
        // The recent list's star.
        compose.onAllNodesWithContentDescription(text(R.string.cd_favorite_add))[0].performClick()
        compose.waitForIdle()
        assertEquals(setOf("jp-osa-1"), model.favorites)
    }

    private fun coreNode() = (Core.status()["node"] as? JsonObject)?.get("id")?.jsonPrimitive?.content

    @Test
    fun switchesNodeWhileConnected() {
        started()
        claimDaily()
        connect()
        assertEquals("sg-1", coreNode())
        openNodes()
        tap(text(R.string.country_jp))
        waitUntil { coreNode() == "jp-osa-1" && model.status.phase == "connected" }
        assertEquals("jp-osa-1", CoreStub.lastPrepare!!["node_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun sessionEndReasonIsShownAndDismissed() {
        started()
        claimDaily()
        connect()
        // The free time runs out while connected.
        val account = CoreStub.accounts.getValue(CoreStub.session!!)
        account.entitlement = JsonObject(account.entitlement!! + ("expires_at" to JsonPrimitive(0)))
        waitUntil(30) { model.ending != null }
        assertEquals(Ending.PLAN_ENDED, model.ending!!.reason)
        assertEquals(text(R.string.end_plan_title), notifications.getNotification(TunnelService.ALERT_ID).extras.getString("android.title"))
        assertTrue(shows(text(R.string.end_plan_text)))
        tap(text(R.string.ok))
        assertEquals(null, model.ending)
        assertEquals(null, Ending.peek(activity))
        assertEquals(null, notifications.getNotification(TunnelService.ALERT_ID))
    }

    @Test
    fun aLineThatCarriesNothingIsReportedThenLeft() {
        started()
        claimDaily()
        model.settings.transport = "tcp"
        model.selectNode("de-fra-2")
        connect()
        waitUntil(30) { model.unusable }
        assertTrue(shows(text(R.string.connected_unusable)))
        // The walk to another node finds none it can name, so the session ends unreachable.
        waitUntil(40) { model.ending != null }
        assertEquals(Ending.UNREACHABLE, model.ending!!.reason)
    }

    @Test
    fun alwaysOnAndStickyStarts() {
        started()
        claimDaily()
        ShadowVpnService.setPrepareResult(null)
        // Always-on starts the tunnel with the stored settings.
        activity.startService(Intent(activity, TunnelService::class.java).setAction(VpnService.SERVICE_INTERFACE))
        waitUntil { model.status.phase == "connected" }
        assertTrue(TunnelService.wasActive(activity))
        tap(text(R.string.disconnect))
        waitUntil { model.status.phase == "idle" }
        // A sticky restart after the user disconnected stops at once.
        val again = Robolectric.buildService(TunnelService::class.java).create().get()
        assertEquals(Service.START_NOT_STICKY, again.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(again).isStoppedBySelf)
    }
}
