package app.twg.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.twg.Me
import app.twg.Model
import app.twg.Plan
import app.twg.R

@Composable
internal fun AccountScreenContent(
    plan: Plan?,
    me: Me?,
    guest: Boolean,
    model: Model,
    open: (Page) -> Unit,
    context: Context,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (plan != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Crown(modifier = Modifier.size(width = 20.dp, height = 15.dp))
                Spacer(Modifier.width(8.dp))
                Text(plan.name, color = gold, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            // Expiry date and the whole days left until it (never below zero).
            plan.expiresAt?.let { exp ->
                val now = System.currentTimeMillis() / 1000
                // Both values are epoch seconds; integer division by 86400 drops partial days, so
                // 250000 seconds left shows as 2 days, and an already-passed expiry shows 0.
                val daysLeft = ((exp - now) / 86400).coerceAtLeast(0)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.expires), color = dim, fontSize = 13.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(formatDate(exp), color = text, fontSize = 14.sp)
                    Spacer(Modifier.width(8.dp))
                    // Amber when fewer than three days remain.
                    val soon = daysLeft < 3
                    Text("· " + stringResource(R.string.days_left, daysLeft),
                        color = if (soon) amber else accent, fontSize = 13.sp)
                }
            }
            // Traffic as used / total with progress bar when the panel gives a quota;
            // falls back to remaining-only when the panel doesn't report a quota.
            val total = plan.trafficTotal
            val left = plan.trafficLeft
            // A zero or negative total gives no usable quota, so it falls through to the
            // remaining-only row.
            if (left != null && total != null && total > 0) {
                val leftC = left.coerceAtLeast(0L)
                // Raise the total to the remaining amount if needed so "used"
                // never goes negative when the panel reports left > total.
                val cap = maxOf(total, leftC)
                // With total 100 and left 150, cap becomes 150 and used 0; with left -5, leftC is
                // 0 and used equals the full total.
                val used = cap - leftC
                // Label row followed by the bar.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(stringResource(R.string.traffic_short), color = dim, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Text("${formatBytes(used)} / ${formatBytes(cap)}", color = text, fontSize = 13.sp)
                }
                // The bar gets the clamped remaining amount and the raised cap, so it matches the
                // label above.
                TrafficBar(leftC, cap)
            } else if (left != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(stringResource(R.string.traffic_left_short), color = dim, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    // A negative remaining amount from the panel is shown as zero.
                    Text(formatBytes(left.coerceAtLeast(0L)), color = text, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            FlowStats(arrayOf(
                "↓ ${formatRate(plan.downKbps, stringResource(R.string.unlimited))}  ↑ ${formatRate(plan.upKbps, stringResource(R.string.unlimited))}",
                "${stringResource(R.string.devices_title)} ${me?.devices?.size ?: 0} / ${plan.maxDevices}",
                "${stringResource(R.string.online_short)} ${me?.online ?: 0} / ${plan.maxOnline}",
            ))
        } else {
            // Guests get their own "no plan" title.
            val title = stringResource(if (guest) R.string.guest_no_plan else R.string.no_plan)
            Text(title, color = amber, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Mention the daily free amount only when the user is eligible for it.
            val dailyFree = me?.dailyFree
            val eligible = dailyFree?.second ?: false
            // The amount is shown only when eligible; the 0 fallback then goes unused.
            val freeMinutes = dailyFree?.first ?: 0L
            val hint = if (eligible) stringResource(R.string.plan_prompt_gift, freeMinutes) else stringResource(R.string.plan_prompt)
            Text(hint, modifier = Modifier.padding(top = 4.dp), color = dim, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Actions in a fixed order: Claim (when offered), Buy (when a buy surface exists), Redeem.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Claim is offered unless the user already has a plan and a purchase URL.
            val purchaseNeeded = !(me?.purchaseUrl != null && plan != null)
            // The first check proves me and dailyFree are non-null before the unsafe read; an
            // ineligible offer or an existing plan with a purchase URL hides Claim.
            val claimFree = me?.dailyFree?.first != null && me.dailyFree!!.second && purchaseNeeded
            if (claimFree) {
                Button(stringResource(R.string.claim_daily, me?.dailyFree?.first ?: 0L),
                    primary = true) { model.act("claim_daily") }
                Spacer(Modifier.width(8.dp))
            }
            // Buy shows when there are in-app pay methods or a purchase URL; without pay
            // methods it opens the purchase URL, otherwise it loads the offers.
            val hasPayMethods = model.payMethods.isNotEmpty()
            val purchaseUrl = me?.purchaseUrl
            if (hasPayMethods || purchaseUrl != null) {
                // Because !purchaseNeeded already implies a plan, this is highlighted exactly when
                // a plan exists.
                Button(stringResource(R.string.buy_renew), primary = plan != null || !purchaseNeeded) {
                    // In-app pay methods take precedence; the external URL is used only when none
                    // are loaded.
                    if (!hasPayMethods && purchaseUrl != null) openPayUrl(context, purchaseUrl)
                    else { model.loadOffers(); open(Page.Plans) }
                }
                Spacer(Modifier.width(8.dp))
            }
            // Redeem a code; always offered.
            Button(stringResource(R.string.redeem_code)) { open(Page.Plans) }
        }
    }
}
