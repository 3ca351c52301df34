/*
 * Builds the account, profile and plans pages and the account-deletion dialog, all reading from
 * the shared Model and sending user actions back through its calls such as act, sendCode and
 * loadOffers. Form input lives in local Compose state, which is reset when a page leaves
 * composition. PageColumn supplies each page's header and scrolling body. Field is the one
 * single-line input used by every form, and it masks what is typed whenever the keyboard type is
 * Password. The deletion dialog opens from a flag on the account page, and its close callback
 * clears that flag.
 */
package app.twg.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.Model
import app.twg.Offer
import app.twg.R
import app.twg.billing.PurchaseFlow

@Composable
internal fun AccountPage(model: Model, open: (Page) -> Unit, back: () -> Unit) {
    val context = LocalContext.current
    val me = model.me
    // A null me (account not loaded yet) counts as a guest, so the sign-in form shows and sign-out
    // stays hidden until the account arrives.
    val guest = me?.guest ?: true
    // True while the deletion dialog is shown. The delete entry sets it, and the dialog's close
    // callback clears it.
    var deleting by remember { mutableStateOf(false) }
    PageColumn(stringResource(R.string.account), back) {
        Text(me?.email ?: stringResource(R.string.guest), color = text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // isNullOrBlank is true for a null me, so when this test passes me is non-null and the !!
        // cannot throw.
        if (!me?.nickname.isNullOrBlank()) Text(me!!.nickname, color = dim, fontSize = 13.sp)
        Spacer(Modifier.padding(6.dp))
        AccountScreenContent(me?.plan, me, guest, model, open, context)
        // The device list needs a loaded account with at least one device. Otherwise the whole
        // section, heading included, is left out.
        if (me != null && me.devices.isNotEmpty()) {
            Section(stringResource(R.string.devices_title))
            Column(Modifier.clip(RoundedCornerShape(10.dp)).background(glass)) {
                // Each device entry is destructured in order as id, name and online.
                me.devices.forEachIndexed { i, (id, name, online) ->
                    AccountDeviceRow(me.devicePlatforms, i, id, me, online, guest, model, name)
                }
            }
        }
        if (guest) SignIn(model)
        Section(stringResource(R.string.account_details))
        Entry(stringResource(R.string.profile)) { open(Page.Profile) }
        if (!guest) {
            // Every phase other than "idle" counts as connected, so the sign-out entry then
            // carries a warning hint.
            val connected = model.status.phase != "idle"
            Entry(stringResource(R.string.sign_out), if (connected) stringResource(R.string.sign_out_connected) else null) {
                model.signOut(context)
            }
        }
        // Guests get this entry too. The dialog asks them for no password or code.
        Entry(stringResource(R.string.delete_account), stringResource(R.string.delete_account_hint)) { deleting = true }
    }
    // Composed after the page so it sits over it. Closing resets deleting, which removes the
    // dialog from composition along with its typed input.
    if (deleting) DeleteAccountDialog(model, guest) { deleting = false }
}

/** Email sign-in: a mailed code (or the password), then login. */
@Composable
private fun SignIn(model: Model) {
    // Form state is local, so it is lost once SignIn leaves composition, for example when the user
    // stops being a guest.
    var email by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    // false means code mode (mailed code), true means password mode. It picks the field label, the
    // keyboard and the key sent with login.
    var byPassword by remember { mutableStateOf(false) }
    // Becomes true only when sendCode reports success. It only changes the send button's label to
    // "send again".
    var sent by remember { mutableStateOf(false) }
    Section(stringResource(R.string.sign_in))
    Text(stringResource(R.string.sign_in_hint), color = dim, fontSize = 13.sp)
    Field(email, { email = it }, stringResource(R.string.email), KeyboardType.Email)
    // In password mode the Password keyboard type also makes Field mask the characters.
    Field(secret, { secret = it }, stringResource(if (byPassword) R.string.password else R.string.code),
        if (byPassword) KeyboardType.Password else KeyboardType.Number)
    Row(Modifier.padding(top = 8.dp)) {
        // The send-code button exists only in code mode, since a password needs no mail.
        if (!byPassword) {
            // While a send is in flight, "sending" wins over "send again". Sending needs a
            // non-blank email.
            Button(stringResource(when { model.sending -> R.string.sending; sent -> R.string.send_again; else -> R.string.send_code }),
                enabled = !model.sending && email.isNotBlank()) { model.sendCode(email) { ok -> sent = ok } }
            Spacer(Modifier.width(8.dp))
        }
        Button(stringResource(if (model.busy) R.string.signing_in else R.string.sign_in), enabled = !model.busy && secret.isNotBlank(),
            primary = true) {
            // The secret goes under "password" or "code" depending on the mode, and both values
            // are trimmed. For example, code mode with secret " 123456 " sends code="123456".
            model.act("login") { it["email"] = email.trim(); it[if (byPassword) "password" else "code"] = secret.trim() }
        }
    }
    // Switching mode also clears the secret, so text typed as a code is never sent as a password
    // or the other way round.
    Text(stringResource(if (byPassword) R.string.use_code else R.string.use_password), color = accent, fontSize = 13.sp,
        modifier = Modifier.padding(vertical = 8.dp).clickable { byPassword = !byPassword; secret = "" })
}

@Composable
private fun DeleteAccountDialog(model: Model, guest: Boolean, close: () -> Unit) {
    val context = LocalContext.current
    // These are kept as MutableState holders, not delegates, so one holder can be picked for the
    // field and the same holders can be handed to DeleteAccountButton.
    val byCode = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Guests always count as having proof. Others need a non-blank value in the active field only.
    // For example, in code mode with code "" and a password filled in, proof is false.
    val proof = guest || (if (byCode.value) code.value.isNotBlank() else password.value.isNotBlank())
    // DeleteAccountButton(...) returns a composable, and the trailing () invokes it in place.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { DeleteAccountButton(proof, model, context, close, byCode, password, code)() },
        dismissButton = { Button(stringResource(R.string.cancel), onClick = close) },
        title = { Text(stringResource(R.string.delete_account_confirm_title), color = text) },
        text = {
            Column {
                Text(stringResource(R.string.delete_account_warning), color = dim, fontSize = 13.sp)
                if (guest) Text(stringResource(R.string.delete_guest_text), color = dim, fontSize = 13.sp)
                else {
                    Text(stringResource(if (byCode.value) R.string.delete_code_text else R.string.delete_password_text),
                        color = text, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    // The field edits whichever holder matches the mode. Switching modes does not
                    // clear either holder, so text typed before the switch is still there on
                    // switching back.
                    val field: MutableState<String> = if (byCode.value) code else password
                    Field(field.value, { field.value = it }, stringResource(if (byCode.value) R.string.code else R.string.password),
                        if (byCode.value) KeyboardType.Number else KeyboardType.Password)
                    // Sends the code to the account's own email. With no email on record the tap
                    // does nothing, and the result callback is ignored.
                    if (byCode.value) Button(stringResource(R.string.send_code), enabled = !model.sending) {
                        model.me?.email?.let { model.sendCode(it) {} }
                    }
                    Text(stringResource(if (byCode.value) R.string.use_password else R.string.use_code), color = accent,
                        fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp).clickable { byCode.value = !byCode.value })
                }
                // A refused deletion is told here, above the scrim that covers the page's own error line.
                ErrorLine(model.error)
            }
        },
        containerColor = dialogBg,
    )
}

@Composable
internal fun ProfilePage(model: Model, back: () -> Unit) {
    val me = model.me
    // Keyed on the server nickname: when it changes, the field resets to it. Otherwise local edits
    // survive recomposition.
    var nickname by remember(me?.nickname) { mutableStateOf(me?.nickname ?: "") }
    var current by remember { mutableStateOf("") }
    var fresh by remember { mutableStateOf("") }
    PageColumn(stringResource(R.string.profile), back) {
        if (me != null) {
            // Identity details appear only once the account is loaded. Phone and creation date
            // rows also need their values present.
            Detail(Glyph.Id, stringResource(R.string.account_id_hint, me.id))
            Detail(Glyph.Mail, stringResource(R.string.email) + ": " + (me.email ?: stringResource(R.string.not_bound)))
            me.phone?.let { Detail(Glyph.Phone, stringResource(R.string.phone) + ": " + it) }
            me.createdAt?.let { Detail(Glyph.Calendar, stringResource(R.string.registered, formatDate(it))) }
        }
        Section(stringResource(R.string.nickname))
        Field(nickname, { nickname = it }, stringResource(R.string.nickname))
        // The nickname is trimmed before sending. It is not checked for blankness, so an empty
        // nickname can be sent.
        Button(stringResource(R.string.save), enabled = !model.busy) { model.act("set_nickname") { it["nickname"] = nickname.trim() } }
        Section(stringResource(R.string.password))
        // True for a null me or a guest. In the else branch me is therefore smart-cast to non-null
        // and known not to be a guest.
        if (me?.guest != false) Text(stringResource(R.string.bind_email_first), color = dim, fontSize = 13.sp)
        else {
            // The current-password field shows only when the account already has a password.
            // Otherwise current stays "" and is sent empty.
            if (me.hasPassword) Field(current, { current = it }, stringResource(R.string.current_password), KeyboardType.Password)
            Field(fresh, { fresh = it }, stringResource(R.string.new_password), KeyboardType.Password)
            Button(stringResource(R.string.save), enabled = !model.busy && fresh.isNotEmpty()) {
                // Unlike the nickname and redeem code, the passwords are sent untrimmed. The
                // lambda passed second clears both fields.
                model.act("set_password", { current = ""; fresh = "" }) { it["password"] = current; it["new_password"] = fresh }
            }
        }
    }
}

@Composable
internal fun PlansPage(model: Model, back: () -> Unit) {
    // The offer handed to PurchaseFlow. Its callback sets it back to null.
    var picked by remember { mutableStateOf<Offer?>(null) }
    var code by remember { mutableStateOf("") }
    // Runs once when the page enters composition, and fetches offers only if none are loaded yet.
    LaunchedEffect(Unit) { if (model.offers == null) model.loadOffers() }
    PageColumn(stringResource(R.string.plans), back) {
        val offers = model.offers
        // A null list means offers are still loading. An empty list means nothing is on offer, and
        // only a non-empty list gets the heading.
        when {
            offers == null -> Text(stringResource(R.string.loading), color = dim)
            offers.isEmpty() -> Text(stringResource(R.string.nothing_on_offer), color = dim)
            else -> Section(stringResource(R.string.choose_plan))
        }
        // Resolved once here, because stringResource is composable and the value is passed to
        // formatRate for every offer.
        val unlimited = stringResource(R.string.unlimited)
        // Each line reads name · price, then the details. listOfNotNull drops the duration when
        // durationDays is null, and a null trafficBytes shows the unlimited-traffic text instead.
        offers?.forEach { o ->
            Entry(o.name + " · " + (o.price ?: stringResource(R.string.price_on_page)), listOfNotNull(
                o.durationDays?.let { "$it " + stringResource(R.string.days) },
                o.trafficBytes?.let { formatBytes(it) } ?: stringResource(R.string.traffic_unlimited),
                "↓ " + formatRate(o.downKbps, unlimited),
                stringResource(R.string.devices) + " ${o.maxDevices}",
            ).joinToString(" · ")) { picked = o }
        }
        Section(stringResource(R.string.redeem_code))
        Field(code, { code = it }, stringResource(R.string.redeem_hint))
        // The code is trimmed before sending. The lambda passed second clears the field.
        Button(stringResource(R.string.redeem), enabled = !model.busy && code.isNotBlank()) {
            model.act("redeem", { code = "" }) { it["code"] = code.trim() }
        }
    }
    // Always composed, outside the scrolling column, and given picked even when it is null.
    PurchaseFlow(model, picked) { picked = null }
}

@Composable
private fun Detail(glyph: Glyph, line: String) {
    // Icon, a 10 dp gap, then the text, centred vertically.
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        GlyphIcon(glyph, dim, 18.dp)
        Spacer(Modifier.width(10.dp))
        Text(line, color = text, fontSize = 14.sp)
    }
}

/**
 * Full width and single-line. Choosing KeyboardType.Password is also what turns on masking, so
 * callers control masking only through type.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType = KeyboardType.Text) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(top = 6.dp), singleLine = true,
        label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation()
        else VisualTransformation.None)
