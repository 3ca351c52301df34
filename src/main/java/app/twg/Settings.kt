/*
 * Exposes app settings as properties. Each property is stored under a key in the private "twg"
 * preferences file, which Telemetry also opens. A read falls back to the given default when the
 * key is absent, and each write is saved asynchronously with apply().
 */
package app.twg

import android.content.Context
import android.content.SharedPreferences

/** Persisted user settings + app state. Default transport is "auto". */
class Settings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("twg", Context.MODE_PRIVATE)

    var transport: String by pref("transport", "auto")
    var split: String by pref("split", "full")
    var splitNetworks: String by pref("split_networks", "")
    var bypassLocal: Boolean by pref("bypass_local", true)
    var adblock: Boolean by pref("adblock", false)
    var portForward: Boolean by pref("port_forward", false)
    var excludedApps: String by pref("excluded_apps", "")
    var includedApps: String by pref("included_apps", "")
    var language: String by pref("language", "")
    var favorites: String by pref("favorites", "")
    var recent: String by pref("recent", "")
    var selectedNode: String by pref("node", "")
    var autoConnect: Boolean by pref("auto_connect", false)
    // Anonymous usage telemetry. Default ON.
    var usageStats: Boolean by pref(Telemetry.ENABLED_KEY, true)
    // Whether the one-time "disable battery optimisation" advice was shown.
    var batteryAdviceShown: Boolean by pref("battery_advice_shown", false)

    /**
     * The value type is taken from the default. String, Int and Boolean use the matching
     * preference getter, and any other type always reads back as the default.
     */
    private fun <T> pref(key: String, default: T) = object {
        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Any?, p: Any?): T = when (default) {
            is String -> prefs.getString(key, default) as T
            is Int -> prefs.getInt(key, default) as T
            is Boolean -> prefs.getBoolean(key, default) as T
            else -> default
        }
        // The write branches on the runtime type of the new value. A value of any other type puts
        // nothing, but apply() still runs on the empty edit.
        operator fun setValue(thisRef: Any?, p: Any?, value: T) {
            val e = prefs.edit()
            when (value) {
                is String -> e.putString(key, value)
                is Int -> e.putInt(key, value)
                is Boolean -> e.putBoolean(key, value)
            }
            e.apply()
        }
    }
}
