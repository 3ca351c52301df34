/*
 * Defines a dark and a light colour palette and exposes whichever one matches the system dark
 * setting to composables. TwgTheme picks the palette, maps part of it onto a Material 3 colour
 * scheme, and provides the palette through LocalTwgColors around MaterialTheme. The palette getter
 * and the top-level colour getters read that local back, so they are composable-only and see the
 * palette of the nearest enclosing TwgTheme. Because both the scheme and the local come from the
 * same palette in one call, Material colours and palette colours stay in step.
 */
package app.twg.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Dark palette; arguments follow the TwgColors constructor order. */
val DarkColors = TwgColors(
    true,
    Color(0xFF1A1A22), Color(0xFF14141B),
    Color(0x12FFFFFF), Color(0x22FFFFFF),
    Color(0xFFF2F2F5), Color(0xFF9A9AA8),
    Color(0xFF5B9CFF), Color.White,
    Color(0xFFF2C14E), Color(0xFFE0A848),
    Color(0xFF7C88A8), Color(0xFFF0708A),
    Color(0xFF4ADEA8), Color(0xFF262B38),
    Color(0xFF1F2433), Color(0x14FFFFFF),
    Color(0x33FFFFFF), Color(0x0AFFFFFF),
    Color(0x1AFFFFFF), Color(0x22FFFFFF),
    Color(0x1AFFFFFF), Color(0xFF244480),
    Color(0xFF5A4826), Color(0xFF262B40),
    listOf(Color(0xFF2A2412), Color(0xFF1C2238), Color(0xFF162040)),
    listOf(Color(0xFF1E2B4D), Color(0xFF17213A)),
    listOf(Color(0xFF4A5268), Color(0xFF2C3040)),
    Color(0xD8FFFFFF),
    listOf(Color(0xFFFFDD8A), Color(0xFFD29A2E)),
    listOf(Color(0xFF7FB3FF), Color(0xFF3F74D8)),
    Color(0xFF4A3308),
    Color(0x12F2C14E),
    Color(0x47F2C14E),
    Color(0x14FFFFFF),
)

/** Light palette; arguments follow the TwgColors constructor order. */
val LightColors = TwgColors(
    false,
    Color(0xFFF2F4F8), Color(0xFFFFFFFF),
    Color(0xFFFFFFFF), Color(0xFFE4E8F0),
    Color(0xFF15171E), Color(0xFF575D6E),
    Color(0xFF215CCB), Color.White,
    Color(0xFF8A6100), Color(0xFF8C5400),
    Color(0xFF55617E), Color(0xFFC0233F),
    Color(0xFF117A50), Color(0xFFFFFFFF),
    Color(0xFFFFFFFF), Color(0x1A15171E),
    Color(0x4015171E), Color(0x0815171E),
    Color(0x1215171E), Color(0x1F15171E),
    Color(0x2615171E), Color(0xFFDCE7FF),
    Color(0xFFF8ECD4), Color(0xFFDDE3EF),
    listOf(Color(0xFFFFF3D2), Color(0xFFF1F4FF), Color(0xFFE5ECFF)),
    listOf(Color(0xFFE2EBFF), Color(0xFFF2F6FF)),
    listOf(Color(0xFF9AA3B8), Color(0xFF6B7489)),
    Color(0xF2FFFFFF),
    listOf(Color(0xFFFFD873), Color(0xFFC98E1E)),
    listOf(Color(0xFF5C9BFF), Color(0xFF2E62C8)),
    Color(0xFF3D2A05),
    Color(0xFFFFF7E3),
    Color(0xFFE8CF8E),
    Color(0xFFFFFFFF),
)

/**
 * Outside any TwgTheme, reads fall back to DarkColors rather than failing. Being a static local, a
 * change of the provided palette, such as a system theme switch, recomposes the whole provided
 * subtree instead of only the readers.
 */
val LocalTwgColors = staticCompositionLocalOf { DarkColors }

/** Reads the active palette from any composable. */
val palette: TwgColors @Composable get() = LocalTwgColors.current

// Top-level accessors for single colours of the active palette.
val Background @Composable get() = LocalTwgColors.current.background
/**
 * Each getter resolves LocalTwgColors.current at the moment it is read, so a stored result does
 * not follow a later theme switch; read it again inside composition instead.
 */
val Panel @Composable get() = LocalTwgColors.current.panel
val glass @Composable get() = LocalTwgColors.current.glass
val GlassHover @Composable get() = LocalTwgColors.current.glassHover
val text @Composable get() = LocalTwgColors.current.text
val dim @Composable get() = LocalTwgColors.current.dim
/**
 * The same colour also feeds the Material primary role in TwgTheme, so custom and Material widgets
 * share one accent.
 */
val accent @Composable get() = LocalTwgColors.current.accent
val OnAccent @Composable get() = LocalTwgColors.current.onAccent
val gold @Composable get() = LocalTwgColors.current.gold
val amber @Composable get() = LocalTwgColors.current.amber
val slate @Composable get() = LocalTwgColors.current.slate
/**
 * This colour is also passed as the Material error role, so Material error states match it.
 */
val Red @Composable get() = LocalTwgColors.current.red
val dialogBg @Composable get() = LocalTwgColors.current.dialog
val Hairline @Composable get() = LocalTwgColors.current.hairline
val Outline @Composable get() = LocalTwgColors.current.outline
val Subtle @Composable get() = LocalTwgColors.current.subtle

/** Follows the system dark/light setting. */
@Composable
fun TwgTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of the system setting recomposes
    // this function and swaps the palette; the palette's isDark flag then chooses the matching
    // Material builder.
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    // Map our palette onto the Material 3 colour roles.
    val scheme = if (colors.isDark) darkColorScheme(
        primary = colors.accent,
        onPrimary = colors.onAccent,
        secondary = colors.slate,
        background = colors.background,
        onBackground = colors.text,
        surface = colors.panel,
        onSurface = colors.text,
        error = colors.red,
    ) else lightColorScheme(
        primary = colors.accent,
        onPrimary = colors.onAccent,
        secondary = colors.slate,
        background = colors.background,
        onBackground = colors.text,
        surface = colors.panel,
        onSurface = colors.text,
        surfaceVariant = colors.glassHover,
        onSurfaceVariant = colors.dim,
        error = colors.red,
        outline = colors.outline,
    )
    // The provider wraps MaterialTheme so content can read both palette and
    // MaterialTheme.colorScheme from the same palette.
    CompositionLocalProvider(LocalTwgColors provides colors) {
        // Only the light scheme sets surfaceVariant, onSurfaceVariant and outline from the
        // palette; in dark mode Material components reading those roles get darkColorScheme's own
        // defaults.
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
