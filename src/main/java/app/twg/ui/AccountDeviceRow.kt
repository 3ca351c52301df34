/*
 * Renders one device row in an account's device list: a platform-based icon, a name, a status line
 * with a colored dot, and a trailing badge or action. The platform is read from platforms by index
 * i, so a missing entry gives the desktop icon and no suffix. The trailing slot shows a "this
 * device" tag when id matches me's deviceId; otherwise non-guests get a remove button that sends
 * remove_device through model.act.
 */
package app.twg.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.Me
import app.twg.Model
import app.twg.R

@Composable
internal fun AccountDeviceRow(platforms: List<String>, i: Int, id: String, me: Me?, online: Boolean, guest: Boolean, model: Model, dname: String) {
    // getOrNull stops an index past the list end from throwing, and lowercasing lets "iOS" or
    // "Android" match the substrings below.
    val pl = (platforms.getOrNull(i) ?: "").lowercase()
    // Mobile platforms get the handset glyph, everything else the desktop one
    val isPhone = listOf("android", "ios", "iphone", "ipad", "phone").any { pl.contains(it) }
    // A null me makes this false, so the row shows the remove button unless guest is set.
    val isMe = id == me?.deviceId
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        GlyphIcon(if (isPhone) Glyph.Handset else Glyph.Desktop, if (online) text else dim, 22.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the first 8 characters of id, so "a1b2c3d4e5" shows as
            // "a1b2c3d4".
            Text(dname.ifBlank { id.take(8) }, color = text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (online) accent else slate))
                Spacer(Modifier.width(6.dp))
                // The suffix keeps the platform's original casing and is added only when it is
                // non-blank, e.g. the status text followed by " · Android".
                Text(stringResource(if (online) R.string.online_now else R.string.offline) + if (platforms.getOrNull(i)?.isNotBlank() == true) " · ${platforms[i]}" else "", color = dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (isMe) Box(Modifier.clip(RoundedCornerShape(9.dp)).background(accent.copy(alpha = 0.18f)).padding(horizontal = 10.dp, vertical = 4.dp)) {
            Text(stringResource(R.string.this_device), color = accent, fontSize = 11.sp)
        } else if (!guest) {
            // remember keyed on model and id keeps the same click lambda until either changes, and
            // the button stays disabled while model.busy is true.
            Button(stringResource(R.string.remove), enabled = !model.busy, onClick = remember(model, id) { { model.act("remove_device") { it.put("id", id) } } })
        }
    }
}
