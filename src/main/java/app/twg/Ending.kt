/*
 * Remembers why the last tunnel session ended and turns that reason into user-facing text. save
 * writes a reason constant and an optional error code to private shared preferences. peek reads
 * them back as a Reason, and clear removes both and cancels the TunnelService alert notification.
 * fromCode maps error codes onto the reason constants. title and text pick localized strings, and
 * text falls back to Errors for unlisted reasons.
 */
package app.twg

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

/** Reasons a tunnel session ended, remembered in shared preferences. */
object Ending {
    const val SIGNED_OUT = "signed_out"
    const val REPLACED = "replaced"
    const val PLAN_ENDED = "plan_ended"
    const val NODE_UNAVAILABLE = "node_unavailable"
    const val NETWORK = "network"
    const val UNREACHABLE = "unreachable"
    const val VPN_BUSY = "vpn_busy"
    const val VPN_PERMISSION = "vpn_permission"
    const val ERROR = "error"

    /**
     * reason normally holds one of the constants above, and code holds the raw error code, if any.
     */
    data class Reason(val reason: String, val code: String?)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("tunnel_service", Context.MODE_PRIVATE)

    /**
     * Only SIGNED_OUT, PLAN_ENDED, NODE_UNAVAILABLE, NETWORK and ERROR come out of here, so the
     * other reasons must be saved directly. For example, "unauthorized" gives SIGNED_OUT, while
     * null or "unreachable" gives ERROR.
     */
    fun fromCode(code: String?) = when (code) {
        "signed_out", "unauthorized", "sessions_ended" -> SIGNED_OUT
        "no_plan" -> PLAN_ENDED
        "node_unavailable" -> NODE_UNAVAILABLE
        "connect_failed", "network" -> NETWORK
        else -> ERROR
    }

    /**
     * apply writes in the background. A null code removes any earlier end_code instead of leaving
     * it stale.
     */
    fun save(context: Context, reason: String, code: String? = null) {
        prefs(context)
            .edit().putString("end_reason", reason).putString("end_code", code).apply()
    }

    fun peek(context: Context): Reason? {
        val preferences = prefs(context)
        // end_reason alone decides whether a Reason exists, so a stored end_code without a reason
        // yields null.
        return preferences.getString("end_reason", null)?.let { Reason(it, preferences.getString("end_code", null)) }
    }

    fun clear(context: Context) {
        prefs(context).edit().remove("end_reason").remove("end_code").apply()
        // Clearing also cancels the alert notification.
        context.getSystemService(NotificationManager::class.java)?.cancel(TunnelService.ALERT_ID)
    }

    /**
     * NETWORK has no case here and shows end_error_title, though text gives it its own message.
     * Both VPN reasons share one title.
     */
    fun title(context: Context, r: Reason): String = context.getString(when (r.reason) {
        SIGNED_OUT -> R.string.end_signed_out_title
        REPLACED -> R.string.end_replaced_title
        PLAN_ENDED -> R.string.end_plan_title
        NODE_UNAVAILABLE -> R.string.end_node_title
        UNREACHABLE -> R.string.end_unreachable_title
        VPN_BUSY -> R.string.end_vpn_title
        VPN_PERMISSION -> R.string.end_vpn_title
        else -> R.string.end_error_title
    })

    /**
     * For ERROR or unknown reasons, a non-null code always yields an Errors message, so
     * end_error_text appears only when code is null.
     */
    fun text(context: Context, r: Reason): String = when (r.reason) {
        SIGNED_OUT -> context.getString(R.string.end_signed_out_text)
        REPLACED -> context.getString(R.string.end_replaced_text)
        PLAN_ENDED -> context.getString(R.string.end_plan_text)
        NODE_UNAVAILABLE -> context.getString(R.string.end_node_text)
        NETWORK -> context.getString(R.string.end_network_text)
        UNREACHABLE -> context.getString(R.string.end_unreachable_text)
        VPN_BUSY -> context.getString(R.string.end_vpn_busy_text)
        VPN_PERMISSION -> context.getString(R.string.end_vpn_permission_text)
        else -> r.code?.let { Errors.message(context, it) } ?: context.getString(R.string.end_error_text)
    }
}
