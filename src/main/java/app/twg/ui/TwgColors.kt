package app.twg.ui

import androidx.compose.ui.graphics.Color

/**
 * Color palette of the app's theme.
 */
data class TwgColors(
    val isDark: Boolean,

    // Base surfaces
    val background: Color,       // page base
    val panel: Color,
    val glass: Color,            // glass panels
    val glassHover: Color,

    // Text + accent
    val text: Color,
    val dim: Color,              // muted text
    val accent: Color,
    val onAccent: Color,         // foreground drawn on an accent fill / gradient
    val gold: Color,
    val amber: Color,
    val slate: Color,
    val red: Color,
    val green: Color,

    // Surfaces & chrome
    val dialog: Color,
    val menu: Color,
    val hairline: Color,
    val outline: Color,
    val fieldFill: Color,
    val subtle: Color,
    val track: Color,

    // Map + connection states
    val land: Color,
    val glowConnected: Color,
    val glowBusy: Color,
    val glowIdle: Color,

    // Gradient stops
    val planHero: List<Color>,
    val featured: List<Color>,
    val guestAvatar: List<Color>,
    val guestGlyph: Color,
    val planAvatar: List<Color>,
    val memberAvatar: List<Color>,

    // Plan surfaces
    val planInk: Color,
    val planCard: Color,
    val planCardBorder: Color,
    val chip: Color,
)
