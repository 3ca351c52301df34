/*
 * Runs once when the process starts, picking the control backend address, initializing Core with
 * the files directory, that address and a log path, starting Telemetry, applying the saved theme
 * mode and registering the tunnel and alerts notification channels.
 */
package app.twg

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import app.twg.ui.ThemeMode

class TwgApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Control-backend address: a control.txt in the files dir wins over the built-in fallback.
        val controlFile = java.io.File(filesDir, "control.txt")
        // The file text is trimmed, so a trailing newline or spaces in control.txt never reach the
        // URL passed to Core.init.
        val baseUrl = if (controlFile.exists()) controlFile.readText().trim() else BuildConfig.CONTROL_URL
        Core.init(filesDir.absolutePath, baseUrl, java.io.File(filesDir, "twg.log").absolutePath)
        Telemetry.start(this)
        ThemeMode.apply(ThemeMode.current(this))
        val nm = getSystemService(NotificationManager::class.java)
        // Channel names are resolved through the context returned by Locales.wrap rather than the
        // Application itself.
        val ctx = Locales.wrap(this)
        nm?.createNotificationChannel(NotificationChannel(TunnelService.CHANNEL,
            ctx.getString(R.string.channel_tunnel),
            NotificationManager.IMPORTANCE_LOW))
        // Alerts get a higher importance than the tunnel channel.
        nm?.createNotificationChannel(NotificationChannel(TunnelService.ALERTS,
            ctx.getString(R.string.channel_alerts),
            NotificationManager.IMPORTANCE_DEFAULT))
    }
}
