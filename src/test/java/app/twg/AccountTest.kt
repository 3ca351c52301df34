package app.twg

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.twg.stub.CoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    private val demo = "demo@example.com"
    private val demoPassword = "demo-pass-1"

    private fun type(label: String, value: String) {
        // Only a text field whose label matches is chosen, and its whole content is replaced.
        compose.onNode(hasSetTextAction() and hasText(label)).reach().performTextReplacement(value)
        compose.waitForIdle()
    }

    /** Taps the [index]th clickable element labelled [label] (pages may also show it as a heading). */
    private fun press(label: String, index: Int = 0) {
        compose.onAllNodes(hasClickAction() and hasText(label))[index].reach().performClick()
        compose.waitForIdle()
    }

    /** Runs [send] and returns the code it mailed to [email], read from the core's log. */
    private fun mailed(email: String, send: () -> Unit): String {
        // The log length is recorded before sending, so only mail sent by `send` can match, and
        // not a code from earlier in the same test.
        val from = log().length
        send()
        val mail = Regex("mail to ${Regex.escape(email)}: your sign-in code is (\\d{6})")
        var code: String? = null
        // The wait polls until a six-digit code appears in the new part of the log.
        waitUntil { code = mail.find(log().substring(from))?.groupValues?.get(1); code != null }
        return code!!
    }

    private fun signInDemo() {
        model.act("login") { it["email"] = demo; it["password"] = demoPassword }
        // The wait ends once the model's account has the demo email.
        waitUntil { model.me?.email == demo }
    }

    /** The refusal [message] is shown, then tapped away. */
    private fun refused(message: Int) {
        // The message shown must be exactly the resource's text.
        waitUntil { model.error != null }
        assertEquals(text(message), model.error)
        // Dismissed as a user does, since it covers the bottom of the page.
        press(text(message))
        // Tapping the message clears the model's error.
        assertEquals(null, model.error)
    }

    @Test
    fun plansRedeemAndAPaidOrder() {
        started()
        tap(text(R.string.account))
        waitUntil { model.payMethods.isNotEmpty() }
        press(text(R.string.buy_renew))
        waitUntil { !model.offers.isNullOrEmpty() }
        val offers = model.offers!!
        // Each offer must be shown as "name · price".
        for (o in offers) assertTrue(o.name, shows("${o.name} · ${o.price}"))

        type(text(R.string.redeem_hint), "GIFT-2024")
        press(text(R.string.redeem))
        // The stub refuses the gift code with the wrong-code message.
        refused(R.string.err_wrong_code)

        press("${offers[0].name} · ${offers[0].price}")
        for (m in model.payMethods) assertTrue(m.name, shows(m.name))
        press(model.payMethods[0].name)
        waitUntil { model.payment != null }
        assertEquals("pending", model.payment!!.status)
        assertTrue(shows(text(R.string.paying_title)))
        // The plan stays unset while the payment is pending.
        assertEquals(null, model.me!!.plan)

        // The order is marked paid under `CoreStub`'s lock. The app then has to notice this by
        // itself, which is allowed up to 60 seconds.
        synchronized(CoreStub) { CoreStub.orders.getValue(model.payment!!.orderNo).status = "paid" }
        waitUntil(60) { model.me?.plan != null }
        assertTrue(model.payment!!.status in setOf("paid", "fulfilled"))
        assertEquals(offers[0].name, model.me!!.plan!!.name)
        assertTrue(shows(text(R.string.paid_title)))
    }

    @Test
    fun claimDailyOnceAndRemoveAnotherDevice() {
        started()
        tap(text(R.string.account))
        // The claim label is formatted with the first part of `dailyFree`.
        val claim = text(R.string.claim_daily, model.me!!.dailyFree!!.first)
        press(claim)
        waitUntil { model.me?.plan != null }
        // Once the plan is set, the claim entry is no longer shown.
        assertFalse(shows(claim))
        // A second claim in the same day is sent straight through the model, because the entry is
        // gone.
        model.act("claim_daily")
        refused(R.string.claimed_today)

        signInDemo()
        val me = model.me!!
        val others = me.devices.map { it.first }.filter { it != me.deviceId }
        // The stub's demo account is expected to have exactly two other devices besides this one.
        assertEquals(2, others.size)
        // The first Remove button is expected to drop `others[0]`, since the check below wants
        // `others[1]` and this device to remain.
        press(text(R.string.remove))
        waitUntil { model.me!!.devices.size == 2 }
        assertEquals(setOf(others[1], me.deviceId), model.me!!.devices.map { it.first }.toSet())
        assertFalse(shows(me.devices.first { it.first == others[0] }.second))
    }

    @Test
    fun emailSignInByCodeAndByPassword() {
        started()
        tap(text(R.string.account))
        val email = "new.user@example.com"
        type(text(R.string.email), email)
        val code = mailed(email) { press(text(R.string.send_code)) }
        // A code that surely differs from the mailed one is typed, so the sign-in is refused.
        type(text(R.string.code), if (code == "000000") "111111" else "000000")
        press(text(R.string.sign_in))
        refused(R.string.err_wrong_code)
        type(text(R.string.code), code)
        press(text(R.string.sign_in))
        waitUntil { model.me?.email == email }
        assertFalse(model.me!!.guest)

        model.signOut(activity)
        // After signing out, the app is on a guest account again.
        waitUntil { model.me?.guest == true }
        type(text(R.string.email), demo)
        // This switches the form from a code to a password field.
        press(text(R.string.use_password))
        type(text(R.string.password), demoPassword)
        press(text(R.string.sign_in))
        waitUntil { model.me?.email == demo }
        assertFalse(model.me!!.guest)
    }

    @Test
    fun profileNicknameAndPassword() {
        started()
        signInDemo()
        tap(text(R.string.account))
        press(text(R.string.profile))
        type(text(R.string.nickname), "Night Owl")
        // The profile page has two Save buttons: index 0 saves the nickname, and index 1 saves the
        // password.
        press(text(R.string.save), 0)
        waitUntil { model.me?.nickname == "Night Owl" }

        val account = CoreStub.accounts.values.single { it.email == demo }
        type(text(R.string.current_password), "not-my-pass")
        type(text(R.string.new_password), "fresh-pass-2")
        press(text(R.string.save), 1)
        refused(R.string.err_wrong_password)
        // A refused change leaves the stored password as it was.
        assertEquals(demoPassword, account.password)
        type(text(R.string.current_password), demoPassword)
        press(text(R.string.save), 1)
        waitUntil { account.password == "fresh-pass-2" }
    }

    @Test
    fun signOutThenDeleteByPasswordAndByCode() {
        started()
        signInDemo()
        tap(text(R.string.account))
        press(text(R.string.sign_out))
        waitUntil { model.me?.guest == true }
        // Signing out does not delete the account from the stub.
        assertTrue(CoreStub.accounts.values.any { it.email == demo })

        signInDemo()
        val demoId = model.me!!.id
        press(text(R.string.delete_account))
        // A refused deletion is told inside the dialog, which stays open for another try.
        type(text(R.string.password), "not-the-password")
        press(text(R.string.delete_forever))
        // The wait looks for the error text inside the dialog, not elsewhere on the page.
        waitUntil { compose.onAllNodes(hasAnyAncestor(isDialog()) and hasText(text(R.string.err_wrong_password)))
            .fetchSemanticsNodes().isNotEmpty() }
        type(text(R.string.password), demoPassword)
        press(text(R.string.delete_forever))
        waitUntil { model.me?.guest == true }
        // After deletion, the app is on a new guest account with a different id.
        assertNotEquals(demoId, model.me!!.id)
        assertFalse(CoreStub.accounts.containsKey(demoId))

        val email = "short.stay@example.com"
        // The first code is requested through the model, so the account can be created without
        // going through the UI.
        val first = mailed(email) { model.sendCode(email) {} }
        model.act("login") { it["email"] = email; it["code"] = first }
        waitUntil { model.me?.email == email }
        val id = model.me!!.id
        press(text(R.string.delete_account))
        // The deletion dialog is switched from password to code.
        press(text(R.string.use_code))
        val code = mailed(email) { press(text(R.string.send_code)) }
        type(text(R.string.code), code)
        press(text(R.string.delete_forever))
        waitUntil { model.me?.guest == true }
        assertNotEquals(id, model.me!!.id)
        assertFalse(CoreStub.accounts.containsKey(id))
    }
}
