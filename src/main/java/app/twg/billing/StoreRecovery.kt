package app.twg.billing

import android.app.Activity
import app.twg.Model

// No store in this build, so there is nothing to recover.
object StoreRecovery {
    /**
     * Each call returns at once and keeps no state.
     */
    fun start(activity: Activity, model: Model) = Unit

    fun stop() = Unit

    fun sweep() = Unit
}
