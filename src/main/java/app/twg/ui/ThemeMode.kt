/*
 * Keeps the theme choice under key "theme" in the private "twg" preferences and maps it to
 * AppCompat night modes. set saves a mode and applies it at once, while current reads it back for
 * apply at startup.
 */
package app.twg.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

// Theme mode: system | light | dark, stored in prefs and applied at process start.
object ThemeMode {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("twg", Context.MODE_PRIVATE)

    val CHOICES = listOf("system", "light", "dark")

    /**
     * A missing or unrecognized stored value reads as "system".
     */
    fun current(context: Context): String =
        prefs(context).getString("theme", "system")?.takeIf { it in CHOICES } ?: "system"

    fun apply(mode: String) = AppCompatDelegate.setDefaultNightMode(when (mode) {
        "light" -> AppCompatDelegate.MODE_NIGHT_NO
        "dark" -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    })

    /**
     * The mode is stored without checking it against CHOICES; an unknown value applies as
     * follow-system and later reads back from current as "system".
     */
    fun set(context: Context, mode: String) {
        prefs(context).edit().putString("theme", mode).apply()
        apply(mode)
    }
}
