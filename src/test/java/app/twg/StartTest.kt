package app.twg

import android.app.NotificationManager
import app.twg.stub.CoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsHomeWithAGuestAndTheNodes() {
        started()
        assertEquals(true, model.me?.guest)
        assertTrue(shows(text(R.string.not_connected)))
        assertTrue(shows(text(R.string.automatic), substring = true))
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(setOf("tunnel", "alerts"), channels.toSet())
        assertNotNull(CoreStub.session)
    }
}
