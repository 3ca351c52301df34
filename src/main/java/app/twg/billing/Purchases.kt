/*
 * Builds the purchase dialogs with Compose. PurchaseFlow can show two AlertDialogs, each driven by
 * its own state. When an offer is passed, it lists the model's pay methods, and tapping one calls
 * model.purchase and opens any returned pay URL with openPayUrl. Separately, while model.payment
 * is non-null, a status dialog shows the product, amount and order number, and it closes only when
 * model.payment is set back to null. Purchases.STORE is a constant flag set to false.
 */
package app.twg.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.Model
import app.twg.Offer
import app.twg.R
import app.twg.ui.Button
import app.twg.ui.Chevron
import app.twg.ui.ErrorLine
import app.twg.ui.PayLogo
import app.twg.ui.dialogBg
import app.twg.ui.dim
import app.twg.ui.glass
import app.twg.ui.openPayUrl
import app.twg.ui.text

// Store billing is switched off in this build.
object Purchases {
    /**
     * As a const val this false is inlined at every use site.
     */
    const val STORE = false
}

/**
 * 购买流程：选 Offer → 选支付方式 → 拿 pay_url 打开支付页。
 */
@Composable
fun PurchaseFlow(model: Model, offer: Offer?, onDismiss: () -> Unit) {
    // The context is read during composition because the click lambda is not composable and cannot
    // read LocalContext itself, while openPayUrl needs one.
    val context = LocalContext.current
    val openUrl = { url: String -> openPayUrl(context, url) }

    // 1) 选择支付方式
    offer?.let { o ->
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            dismissButton = { Button(stringResource(R.string.later), onClick = onDismiss) },
            title = {},
            text = {
                Column {
                    // The price is appended only when present, e.g. name "Pro" with price "30"
                    // shows "Pro · 30", and a null price shows just "Pro".
                    Text(o.name + (o.price?.let { " · $it" } ?: ""),
                         fontSize = 13.sp, color = dim, modifier = Modifier.padding(bottom = 10.dp))
                    // Each pay method becomes one clickable row, and all rows are disabled while
                    // model.busy is true, so a second purchase cannot be started during a request.
                    model.payMethods.forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                                .clip(RoundedCornerShape(10.dp)).background(glass)
                                .clickable(enabled = !model.busy) {
                                    // onDismiss runs before the purchase call, so the chooser is
                                    // asked to close right away instead of waiting for the
                                    // request.
                                    onDismiss()
                                    // The result callback opens a page only when the attempt
                                    // carries a payUrl; an attempt without one opens nothing.
                                    model.purchase(o.id, m.paytype) { attempt ->
                                        attempt.payUrl?.let { openUrl(it) }
                                    }
                                }
                                .padding(horizontal = 14.dp, vertical = 11.dp)) {
                            PayLogo(m.brand)
                            Spacer(Modifier.width(12.dp))
                            Text(m.name, fontSize = 15.sp, color = text, modifier = Modifier.weight(1f))
                            Chevron()
                        }
                    }
                    // model.error is handed to ErrorLine below the method list, so a failure from
                    // the model shows inside this dialog.
                    ErrorLine(model.error)
                }
            },
            containerColor = dialogBg
        )
    }

    // 2) 等待/已支付
    model.payment?.let { p ->
        val paid = p.status == "paid" || p.status == "fulfilled"
        // Both "paid" and "fulfilled" count as paid. Tapping outside closes the dialog only once
        // paid; while waiting the user must press the cancel button, and the open-payment button
        // appears only if payUrl is non-null.
        AlertDialog(
            onDismissRequest = { if (paid) model.payment = null },
            confirmButton = {
                if (paid) Button(stringResource(R.string.ok), primary = true) { model.payment = null }
                else p.payUrl?.let { url -> Button(stringResource(R.string.open_payment), primary = true) { openUrl(url) } }
            },
            dismissButton = { if (!paid) Button(stringResource(R.string.cancel_waiting)) { model.payment = null } },
            title = {
                Text(when {
                    // The title has three cases, e.g. "fulfilled" gives the paid title, "failed"
                    // gives the closed title and "pending" gives the paying title.
                    paid -> stringResource(R.string.paid_title)
                    // Closed and failed change only the title; the body text and the buttons still
                    // treat them like a payment in progress.
                    p.status == "closed" || p.status == "failed" -> stringResource(R.string.pay_closed_title)
                    else -> stringResource(R.string.paying_title)
                }, color = text)
            },
            text = {
                Column {
                    // The amount is prefixed with ¥, e.g. product "Pro" and amount 30 show "Pro ·
                    // ¥30".
                    Text("${p.product} · ¥${p.amount}", fontSize = 15.sp, color = text)
                    Text(if (paid) stringResource(R.string.paid_text) else stringResource(R.string.paying_text),
                         fontSize = 13.sp, color = dim, modifier = Modifier.padding(top = 6.dp))
                    // The order number is formatted into the order_no string resource.
                    Text(stringResource(R.string.order_no, p.orderNo),
                         fontSize = 11.sp, color = dim, modifier = Modifier.padding(top = 6.dp))
                }
            },
            containerColor = dialogBg
        )
    }
}
