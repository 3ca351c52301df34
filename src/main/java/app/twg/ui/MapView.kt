/*
 * Draws a dotted world map on a Compose Canvas from a raw resource of latitude, longitude and
 * country lines. Each dot is projected into a box fitted to the canvas and drawn in one of three
 * styles: the current country with a pulsing halo, a marked country, or plain land. Dots of the
 * current and marked countries are also summed per country, and a second pass draws a filled
 * marker and a ring at each such country's mean dot position. An infinite transition drives the
 * pulse, which only takes effect while pulsing is true.
 */
package app.twg.ui

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import app.twg.R
import java.util.Locale
import kotlin.math.sin

/**
 * country is lowercased when parsed, so the country and marked arguments only match if they are
 * lowercase too.
 */
private data class Dot(val lat: Float, val lon: Float, val country: String)

// A dotted world map with the current country's dots and the marked countries highlighted;
// the current country pulses while [pulsing].
@Composable
fun MapView(modifier: Modifier, country: String?, marked: Set<String>, pulsing: Boolean, color: Color) {
    val ctx: Context = LocalContext.current
    // Raw worldmap resource: three space-separated columns per line; shorter lines are skipped.
    val dots = remember {
        // remember has no keys, so the resource is read and parsed once per entry into
        // composition, on the composing thread. Extra columns are ignored, and a non-numeric first
        // or second column makes toFloat throw.
        ctx.resources.openRawResource(R.raw.worldmap).bufferedReader().readLines().mapNotNull {
            val p = it.split(' ')
            if (p.size < 3) null else Dot(p[0].toFloat(), p[1].toFloat(), p[2].lowercase(Locale.ROOT))
        }
    }
    /**
     * t runs linearly from 0 to 6.28, about one full sine period, every 3000 ms and then restarts.
     */
    val t by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 0f,
        targetValue = 6.28f,
        animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Restart),
        label = "t",
    )
    /**
     * Maps sin into 0..1, e.g. t near 1.57 gives 1 and t near 4.71 gives 0; when not pulsing it
     * stays 0 and every pulse-driven size and alpha is static.
     */
    val pulseAmt = if (pulsing) (sin(t) + 1f) / 2f else 0f
    val land = palette.land
    Canvas(modifier) {
        // The map spans 360° x 134° (78°N down to 56°S), projected equirectangular and centered.
        val mapW = 360f; val mapH = 78f - -56f
        // The scale fits the whole map on both axes, e.g. a 720x200 canvas gives min(2, 1.49) =
        // 1.49, a map 537 wide and ox about 91.
        val s = minOf(size.width / mapW, size.height / mapH)
        val ox = (size.width - mapW * s) / 2f
        val oy = (size.height - mapH * s) / 2f
        // The dot radius is 0.55 degree in pixels, clamped to 1..3.2, e.g. s = 1.49 gives 0.82,
        // raised to 1.
        val r = (0.55f * s).coerceIn(1f, 3.2f)
        // Country-level cluster centers (averaged) for marked countries + the active one.
        val acc = HashMap<String, Pair<Offset, Int>>()
        for (d in dots) {
            // Longitude -180 maps to ox and latitude 78 to oy, and latitude -56 lands at oy +
            // 134s; dots outside that range fall outside the fitted box.
            val x = ox + (d.lon + 180f) * s
            val y = oy + (78f - d.lat) * s
            val center = Offset(x, y)
            val isCur = d.country == country
            val isMarked = d.country in marked
            // The current country is checked first, so a country that is both current and marked
            // is drawn as current. When pulsing, plain land dots get their alpha scaled by 1.4.
            when {
                isCur -> {
                    // The halo's alpha goes from 0.25 to 0.6 and its radius from 2.2r to 3.2r as
                    // pulseAmt goes from 0 to 1, under a fixed 1.15r core.
                    drawCircle(color.copy(alpha = 0.25f + 0.35f * pulseAmt), r * (2.2f + pulseAmt), center)
                    drawCircle(color, r * 1.15f, center)
                }
                isMarked -> drawCircle(color.copy(alpha = 0.55f), r, center)
                else -> drawCircle(land.copy(alpha = land.alpha * if (pulsing) 1.4f else 1f), r, center)
            }
            // Each entry keeps the sum of the dot centers and the count of dots for its country,
            // for the mean taken below.
            if (isMarked || isCur) {
                val (a, n) = acc[d.country] ?: (Offset.Zero to 0)
                acc[d.country] = (a + center) to (n + 1)
            }
        }
        for ((key, v) in acc) {
            // An entry exists only after one dot was added, so the count is at least 1 and the
            // division is defined.
            val cx = v.first.x / v.second
            val cy = v.first.y / v.second
            val center = Offset(cx, cy)
            val isCur = key == country
            val c = if (isCur) color else color.copy(alpha = 0.7f)
            drawCircle(c, r * 1.8f, center)
            // The ring is 3.5r, and only the current country's ring grows, up to 5.5r at full
            // pulse.
            drawCircle(c.copy(alpha = 0.7f), r * (3.5f + if (isCur) 2f * pulseAmt else 0f), center, style = Stroke(width = 1f))
        }
    }
}
