package app.twg

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.os.LocaleListCompat
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService

/**
 * The app as a phone runs it (TwgApp from the manifest, MainActivity, the core and device stand-ins),
 * with the host's part of the phone: the clock and main looper, the permission and VPN-consent
 * dialogs, and starting TunnelService for the intents the app sends it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    val activity: MainActivity
        get() {
            var current: MainActivity? = null
            (scenario ?: launch()).onActivity { current = it }
            return current!!
        }
    val model: Model get() = activity.model
    private var service: ServiceController<TunnelService>? = null
    private var startId = 0

    /** Opens the app from the launcher; the Application already started when the test began. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** The system recreates the activity, as on a change of configuration. */
    fun recreate() {
        scenario!!.recreate()
    }

    /**
     * Nothing of one test may outlive it, as the next test's app shares this process: not its
     * tunnel, nor AppCompat's night mode and languages, nor the view-model factory that keeps the
     * first Application it saw (a phone has one).
     */
    @After
    fun tearDown() {
        scenario?.close()
        service?.destroy()
        Core.stop()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper and the app's background work until [done] holds. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the core's log ends: " + log().takeLast(1500) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            startServices()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    /** Waits for the app to be signed in with its nodes listed, as after every start. */
    fun started() = waitUntil { model.me != null && model.nodes.isNotEmpty() && model.latency.isNotEmpty() }

    /** The log the core writes (and the stand-in's mail). */
    fun log() = File(activity.filesDir, "twg.log").readText()

    fun text(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** Scrolls the page to the element first: taps land only on what is on screen. */
    fun SemanticsNodeInteraction.reach() =
        apply { if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() }

    fun tap(label: String) {
        compose.onNodeWithText(label).reach().performClick()
        compose.waitForIdle()
    }

    fun shows(label: String, substring: Boolean = false) =
        compose.onAllNodesWithText(label, substring).fetchSemanticsNodes().isNotEmpty()

    /** What the system does with the app's startService and startForegroundService intents. */
    fun startServices() {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: return
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            val controller = running ?: Robolectric.buildService(TunnelService::class.java, intent).create().also { service = it }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
    }

    /** The notification permission and VPN-consent dialogs, answered by a user who grants or refuses. */
    fun answerDialogs(grant: Boolean) {
        shadowOf(activity).lastRequestedPermission?.let { request ->
            if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { result })
        }
        // The permission dialog is an activity too; the consent dialog is the other one.
        var consent: ShadowActivity.IntentForResult? = null
        waitUntil {
            consent = shadowOf(activity).nextStartedActivityForResult
                ?.takeIf { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS } ?: consent
            consent != null
        }
        // Once granted, the system remembers the consent.
        if (grant) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent!!.intent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Claims the daily free time, so the free nodes connect. */
    fun claimDaily() {
        model.act("claim_daily")
        waitUntil { model.me?.plan != null }
    }

    /** Connects from Home as a user does, granting what is asked. */
    fun connect() {
        tap(text(R.string.connect))
        answerDialogs(grant = true)
        waitUntil { model.status.phase == "connected" }
    }
}
