/*
 * Hosts the Compose UI and drives the connect flow. On API 33 and up, connect asks once for
 * notification permission. connectNow then gets a prepared config and request from the model, asks
 * for VPN consent when needed, and starts TunnelService in the foreground with both as extras. The
 * pending field carries the prepared pair across the consent screen. A refusal, or no activity
 * able to show consent, stops Core and tells the model. The activity also runs the one-time locale
 * migration and starts StoreRecovery, stopping it only when finishing.
 */
package app.twg

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.twg.billing.StoreRecovery
import app.twg.ui.App
import app.twg.ui.TwgTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    internal val model: Model by viewModels()
    // Prepared config and request waiting for the VPN permission result.
    private var pending: Pair<String, ConnectionRequest>? = null

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val next = pending
        // Cleared before use so a later result cannot reuse an old pair.
        pending = null
        // Any result other than RESULT_OK, or no stored pair, is handled as a refusal.
        if (result.resultCode == RESULT_OK && next != null) {
            start(next.first, next.second)
        } else vpnRefused()
    }
    /**
     * Whether granted or denied, the connection goes ahead.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> connectNow() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 把 SharedPreferences 里的语言偏好交给 AppCompat（仅一次）。
        Locales.migrate(this)
        enableEdgeToEdge()
        setContent {
            TwgTheme {
                App(model, ::connect)
            }
        }
        StoreRecovery.start(this, model)
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the activity returns to the foreground.
        model.checkEnding()
    }

    override fun onDestroy() {
        // Only stop when the activity is really finishing, not on recreation.
        if (isFinishing) StoreRecovery.stop()
        super.onDestroy()
    }

    internal fun connect() {
        val prefs = getSharedPreferences("twg", MODE_PRIVATE)
        // Asks at most once: the flag is saved before launching, so later connects skip straight
        // to connectNow even after a denial.
        if (Build.VERSION.SDK_INT >= 33 &&
            !prefs.getBoolean("asked_notifications", false) &&
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            prefs.edit().putBoolean("asked_notifications", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else connectNow()
    }

    private fun connectNow() {
        lifecycleScope.launch {
            // A null from prepare ends this attempt without starting anything.
            val prepared = model.prepare() ?: return@launch
            val config = prepared.first
            val request = prepared.second
            // A null intent means VPN consent is already held, so the service starts at once.
            val intent = VpnService.prepare(this@MainActivity)
            if (intent == null) {
                start(config, request)
            } else {
                pending = Pair(config, request)
                try {
                    vpnPermission.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    // With no activity to show consent, the attempt is treated like a refusal.
                    pending = null
                    vpnRefused()
                }
            }
        }
    }

    private fun vpnRefused() {
        lifecycleScope.launch {
            // Core.stop runs off the main thread, and the model is told only after it returns.
            withContext(Dispatchers.IO) { Core.stop() }
            model.vpnRefused()
        }
    }

    private fun start(config: String, request: ConnectionRequest) {
        // The config string and the request as JSON travel to the service as extras under its
        // action.
        startForegroundService(
            Intent(this, TunnelService::class.java).setAction(TunnelService.ACTION_START)
                .putExtra(TunnelService.EXTRA_PREPARED, config)
                .putExtra(TunnelService.EXTRA_REQUEST, request.toJson())
        )
    }
}
