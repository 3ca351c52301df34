/*
 * Keeps the app's interface language choice in the "twg" preferences under "language" and mirrors
 * it into AppCompat's per-app locale list. current reads the AppCompat list first, and only below
 * API 33 falls back to the stored tag. set writes to both places, migrate copies the stored tag
 * into AppCompat once, and wrap applies the stored tag to a Context on older versions. Tags pass
 * through tagLocale and normalize, so current only ever returns "", "zh-CN", "zh-TW" or "en".
 */
package app.twg

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * 应用内语言切换。"" 表示跟随系统。
 *
 * 选择记在 SharedPreferences 的 "language" 里；Android 13 以下由 [wrap] 用它改写 Context 的配置。
 */
object Locales {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("twg", Context.MODE_PRIVATE)

    /** 当前生效语言 tag；空串表示跟随系统。 */
    fun current(ctx: Context): String {
        val appTags = AppCompatDelegate.getApplicationLocales()
        // Only the first entry of the AppCompat list counts; for example, a list starting with
        // zh-Hant-HK normalizes to "zh-TW".
        if (!appTags.isEmpty) return normalize(appTags[0])
        // From 33 on, an empty AppCompat list means follow the system, so the stored preference is
        // not read.
        if (Build.VERSION.SDK_INT >= 33) return ""
        return normalize(tagLocale(prefs(ctx).getString("language", "") ?: ""))
    }

    /** 切换界面语言。tag 为 "" 表示跟随系统。 */
    fun set(ctx: Context, tag: String) {
        // The tag is also stored so that wrap and the pre-33 branch of current can read it without
        // AppCompat.
        prefs(ctx).edit().putString("language", tag).apply()
        AppCompatDelegate.setApplicationLocales(
            if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(tag)
        )
    }

    /** 语言可选项。 */
    val CHOICES: List<String> = listOf("", "zh-CN", "zh-TW", "en")

    /**
     * 只跑一次：把 SharedPreferences 里存的语言交给 AppCompat。
     * 只在 AppCompat 尚无应用语言时才应用。
     */
    fun migrate(ctx: Context) {
        val sp = prefs(ctx)
        if (sp.getBoolean("locale_migrated", false)) return
        // The flag is written before the stored value is examined, so migrate never acts a second
        // time even when nothing gets applied.
        sp.edit().putBoolean("locale_migrated", true).apply()

        val stored = sp.getString("language", "") ?: ""
        // An empty stored tag, or an AppCompat locale already set, leaves AppCompat alone; a
        // stored "zh" is turned into "zh-CN" by tagLocale and normalize before set.
        if (stored.isNotEmpty() && AppCompatDelegate.getApplicationLocales().isEmpty) {
            set(ctx, normalize(tagLocale(stored)))
        }
    }

    /**
     * Android 13 以下：按存下的语言返回改写了 Locale 的 Context；
     * 13 及以上或未选语言时原样返回。
     */
    fun wrap(base: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return base
        // An empty or unknown stored tag maps to null and returns base unchanged.
        val locale = tagLocale(prefs(base).getString("language", "") ?: "") ?: return base
        // A copy is changed so the base resources' configuration is left as it was.
        val config = android.content.res.Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    /** 语言偏好存储里的 tag → 可喂给 Configuration 的 Locale；空/未知返回 null（跟随系统）。 */
    private fun tagLocale(tag: String): Locale? = when (tag) {
        "zh-CN", "zh" -> Locale.SIMPLIFIED_CHINESE
        "zh-TW" -> Locale.TRADITIONAL_CHINESE
        "en" -> Locale.ENGLISH
        else -> null
    }

    private fun normalize(locale: Locale?): String {
        if (locale == null) return ""
        return when (locale.language) {
            "zh" -> {
                // Script Hant or region TW, HK or MO selects Traditional; any other Chinese, such
                // as zh-SG, becomes "zh-CN".
                val zh = locale.script == "Hant" ||
                    locale.country == "TW" || locale.country == "HK" || locale.country == "MO"
                if (zh) "zh-TW" else "zh-CN"
            }
            "en" -> "en"
            else -> ""
        }
    }
}
