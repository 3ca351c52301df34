/*
 * Holds the shared building blocks of the screens. These are buttons and tappable rows, small
 * drawn marks (glyphs, crown, pay logos), flag and country-name lookup by resource name, colour
 * bands for latency, and text formatters for dates, byte counts and rates. Drawn marks scale every
 * coordinate from the canvas size, so they fit any size they are given. `Entry` is the common row,
 * and `Chevron` is its default trailing mark. Links go through `startOutside`, which adds
 * `FLAG_ACTIVITY_NEW_TASK` and ignores a missing handler.
 */
package app.twg.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A rounded text button; the primary one is filled with the accent colour. */
@Composable
fun Button(label: String, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
    // A disabled button keeps its colour at 40% alpha and ignores clicks, because `clickable` gets
    // `enabled`.
    Box(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background((if (primary) accent else glass).copy(alpha = if (enabled) 1f else .4f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text on the filled primary button uses the palette's on-accent colour, so it contrasts
        // with the accent.
        Text(label, color = if (primary) palette.onAccent else text, fontSize = 14.sp)
    }
}

/**
 * Used as `Entry`'s default trailing mark.
 */
@Composable
fun Chevron() = Text("›", color = dim, fontSize = 18.sp)

/** The message in the error colour; nothing when there is none. */
@Composable
fun ErrorLine(message: String?) {
    // A null message composes nothing, so no space is taken.
    if (message != null) Text(message, color = Red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
}

/** A pay method's mark: its initial on the brand's colour. */
@Composable
fun PayLogo(brand: String) {
    // The brand is lower-cased before matching, so "Alipay" and "ALIPAY" get the same colour. Any
    // other brand falls back to slate.
    val color = when (brand.lowercase()) {
        "alipay" -> Color(0xFF1677FF)
        "wechat" -> Color(0xFF07C160)
        else -> slate
    }
    Box(Modifier.size(28.dp).clip(RoundedCornerShape(7.dp)).background(color), contentAlignment = Alignment.Center) {
        // `take(1)` of an empty brand is "", which leaves the tile blank.
        Text(brand.take(1).uppercase(), color = Color.White, fontSize = 14.sp)
    }
}

@Composable
fun GlyphIcon(glyph: Glyph, color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        // All shapes use only the width, so they are drawn as if the canvas were square with side
        // `w`.
        val w = this.size.width
        // The stroke is a twelfth of the width. For example, a 24 dp icon gets 2 dp lines.
        val line = Stroke(width = w / 12)
        // The shared card spans 8% to 92% of the width, and its top and height are fractions of
        // `w`.
        val card = { top: Float, height: Float ->
            drawRoundRect(color, Offset(w * .08f, w * top), Size(w * .84f, w * height), CornerRadius(w / 14), style = line)
        }
        when (glyph) {
            // Both glyphs draw the same narrow upright rectangle, 44% wide and 84% tall.
            Glyph.Handset, Glyph.Phone ->
                drawRoundRect(color, Offset(w * .28f, w * .08f), Size(w * .44f, w * .84f), CornerRadius(w / 10), style = line)
            Glyph.Desktop -> {
                card(.16f, .54f)
                // The stand line under the screen runs from 30% to 70% of the width, at 86% of its
                // height.
                drawLine(color, Offset(w * .3f, w * .86f), Offset(w * .7f, w * .86f), w / 12)
            }
            Glyph.Id -> {
                card(.2f, .6f)
                drawCircle(color, w * .1f, Offset(w * .32f, w * .45f))
            }
            Glyph.Mail -> {
                card(.2f, .6f)
                // The two flap lines start at the card's top corners and meet at (50%, 52%),
                // forming the envelope's V.
                drawLine(color, Offset(w * .08f, w * .2f), Offset(w * .5f, w * .52f), w / 12)
                drawLine(color, Offset(w * .92f, w * .2f), Offset(w * .5f, w * .52f), w / 12)
            }
            Glyph.Calendar -> {
                card(.16f, .7f)
                drawLine(color, Offset(w * .08f, w * .36f), Offset(w * .92f, w * .36f), w / 12)
            }
        }
    }
}

/** The paid-plan mark. */
@Composable
fun Crown(modifier: Modifier) {
    val color = gold
    Canvas(modifier) {
        val (w, h) = size.width to size.height
        drawPath(Path().apply {
            // The path starts at the bottom-left, rises to three points with the centre one at the
            // top edge, dips to 55% between them, and closes along the bottom.
            moveTo(0f, h); lineTo(0f, h * .25f); lineTo(w * .3f, h * .55f); lineTo(w * .5f, 0f)
            lineTo(w * .7f, h * .55f); lineTo(w, h * .25f); lineTo(w, h); close()
        }, color)
    }
}

/** The country's flag, or a plain shape for a country without one. */
@Composable
fun Flag(countryCode: String, modifier: Modifier) {
    val context = LocalContext.current
    // `getIdentifier` returns 0 when no drawable has that name. For example, code "US" looks up
    // `flag_us`.
    val id = context.resources.getIdentifier("flag_${countryCode.lowercase()}", "drawable", context.packageName)
    if (id != 0) Image(painterResource(id), countryCode, modifier.clip(RoundedCornerShape(3.dp)))
    else Box(modifier.clip(RoundedCornerShape(3.dp)).background(slate))
}

/** The country's name in the user's language, or its code when there is no name for it. */
@Composable
fun countryName(countryCode: String): String {
    val context = LocalContext.current
    // As for flags, a missing `country_<code>` string gives id 0, and the code is shown
    // upper-cased.
    val id = context.resources.getIdentifier("country_${countryCode.lowercase()}", "string", context.packageName)
    return if (id != 0) stringResource(id) else countryCode.uppercase()
}

@Composable
fun latencyColor(ms: Int): Color = when {
    ms < 120 -> palette.green
    ms < 250 -> amber
    else -> Red
}

/**
 * Seconds are turned into milliseconds for `Date`. The day is taken in the device's default time
 * zone.
 */
fun formatDate(epochSeconds: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(epochSeconds * 1000))

fun formatBytes(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    // The value is divided by 1024 until it is under 1024 or TB is reached. For example, 1536
    // gives 1.5 at unit KB.
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    // Plain bytes keep the exact integer, like "512 B". Larger values get one decimal, like "1.5
    // KB".
    return if (unit == 0) "$bytes B" else "%.1f %s".format(value, units[unit])
}

/** A speed limit; zero or less means none. */
fun formatRate(kbps: Int, unlimitedText: String): String = when {
    // Zero or negative rates show the caller's text for no limit.
    kbps <= 0 -> unlimitedText
    // From 1000 kbps up, the rate is shown in whole Mbps. For example, 1200 gives "1 Mbps".
    kbps >= 1000 -> "%.0f Mbps".format(kbps / 1000.0)
    else -> "$kbps kbps"
}

/** How much of the quota is used. */
@Composable
fun TrafficBar(left: Long, total: Long) {
    // The used fraction is (total − left) / total. For example, total 100 with 25 left gives 0.75.
    // A total of 0 or less gives an empty bar.
    val used = if (total > 0) (total - left).toFloat() / total else 0f
    Box(Modifier.fillMaxWidth().padding(top = 6.dp).height(6.dp).clip(CircleShape).background(palette.track)) {
        // Clamping keeps the fill inside the track when `left` is negative or larger than `total`.
        Box(Modifier.fillMaxHeight().fillMaxWidth(used.coerceIn(0f, 1f)).clip(CircleShape).background(accent))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowStats(items: Array<String>) {
    // Chips wrap onto new lines when the row is full.
    FlowRow {
        for (item in items) {
            Text(item, color = dim, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp, bottom = 4.dp)
                .clip(RoundedCornerShape(8.dp)).background(palette.chip).padding(horizontal = 8.dp, vertical = 4.dp))
        }
    }
}

/** Opens the URL in a browser. */
fun openPayUrl(context: Context, url: String) = startOutside(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** Starts another app's screen; nothing happens when no app handles it. */
internal fun startOutside(context: Context, intent: Intent) {
    try {
        // The flag lets a context that is not an activity start the screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}

/** A tappable row with a label, an optional hint or value, and a trailing mark. */
@Composable
internal fun Entry(label: String, hint: String? = null, trailing: @Composable () -> Unit = { Chevron() }, onClick: () -> Unit) {
    // The outer padding sits before the clip, so rows keep a gap between them, and the ripple
    // stays inside the rounded shape.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp)).background(glass)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the leftover width, which pushes `trailing` to the right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = text, fontSize = 15.sp)
            hint?.let { Text(it, color = dim, fontSize = 12.sp) }
        }
        trailing()
    }
}
