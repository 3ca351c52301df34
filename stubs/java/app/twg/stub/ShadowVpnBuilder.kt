// Stand-in for the VPN device (the TUN interface that VpnService.Builder.establish() returns).
// Robolectric has none, so this shadow records what the app configures and hands out the read end
// of a real pipe (under Robolectric a temp file opened twice) as the device; a test writes "packets"
// into [device], which CoreStub.run reads.
package app.twg.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    var session: String? = null
        private set
    var mtu = 0
        private set
    var blocking = true
        private set
    var metered = true
        private set
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = real.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = real.also { this.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { dnsServers += address }

    /** Like the device, refuses a package that is not installed (NameNotFoundException). */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = real.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowedApps += packageName
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowedApps += packageName
    }

    @Implementation
    fun setBlocking(blocking: Boolean): VpnService.Builder = real.also { this.blocking = blocking }

    @Implementation
    fun setMetered(metered: Boolean): VpnService.Builder = real.also { this.metered = metered }

    /** The device: the read end of a fresh pipe; the write end goes to [device]. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        device?.close()
        device = write
        last = this
        return Device(read)
    }

    /**
     * The read end, with a detachFd() that works on the JVM (the framework's own calls a libcore
     * method the JVM lacks): it hands the fd over and leaves this descriptor closed without it.
     */
    private class Device(read: ParcelFileDescriptor) : ParcelFileDescriptor(read) {
        override fun detachFd(): Int {
            val fd = getFd()
            FileDescriptor::class.java.getDeclaredMethod("set", Int::class.java)
                .apply { isAccessible = true }.invoke(fileDescriptor, -1)
            close()
            return fd
        }
    }

    companion object {
        /** The builder of the last establish(), with everything that was set on it. */
        @Volatile
        var last: ShadowVpnBuilder? = null

        /** The write end of the last device: bytes written here reach the core as packets. */
        @Volatile
        var device: ParcelFileDescriptor? = null
    }
}
