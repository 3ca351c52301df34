package app.twg

import android.app.NotificationManager
import app.twg.stub.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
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
}
