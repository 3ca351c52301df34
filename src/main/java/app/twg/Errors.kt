/*
 * Turns JSON error replies and bare error codes into localized messages. getCode treats a reply as
 * an error only when it has an "error" key. It then returns the "code" string, or "internal" when
 * that is missing or JSON null. message(context, reply) chains getCode into message(context,
 * code), which maps known codes to string resources and formats any other code into err_generic.
 */
package app.twg

import android.content.Context
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Turns error codes into localized text. */
object Errors {
    /** Returns a code for an error reply without assuming every error carries one. */
    fun JsonObject.getCode(): String? = if (get("error") != null) {
        // jsonPrimitive throws IllegalArgumentException when "code" is an object or array. An
        // "error" key holding JSON null still counts as an error.
        this["code"]?.jsonPrimitive?.contentOrNull ?: "internal"
    } else {
        // A reply with no "error" key is treated as success.
        null
    }

    /**
     * The extension and this function would otherwise share the JVM signature getCode(JsonObject).
     * The rename avoids that clash and gives Java callers codeOf.
     */
    @JvmName("codeOf")
    fun getCode(j: JsonObject): String? = j.getCode()

    fun message(context: Context, reply: JsonObject): String? {
        // Successful replies give null rather than a message.
        val code = reply.getCode() ?: return null
        return message(context, code)
    }

    /**
     * Several codes share one message, such as "wrong_code" and "invalid_code". The "internal"
     * fallback from getCode is not listed, so it becomes err_generic formatted with "internal".
     */
    fun message(context: Context, code: String): String = when (code) {
        "invalid_credentials" -> context.getString(R.string.err_invalid_credentials)
        "email_in_use" -> context.getString(R.string.err_email_in_use)
        "wrong_code", "invalid_code" -> context.getString(R.string.err_wrong_code)
        "wrong_password" -> context.getString(R.string.err_wrong_password)
        "account_disabled" -> context.getString(R.string.err_account_disabled)
        "invalid_email" -> context.getString(R.string.err_invalid_email)
        "weak_password" -> context.getString(R.string.err_weak_password)
        "invalid_nickname" -> context.getString(R.string.err_invalid_nickname)
        "upgrade_required" -> context.getString(R.string.err_upgrade_required)
        "too_many_requests" -> context.getString(R.string.err_too_many_requests)
        "no_plan" -> context.getString(R.string.err_no_plan)
        "node_not_in_plan" -> context.getString(R.string.err_node_not_in_plan)
        "online_limit" -> context.getString(R.string.err_online_limit)
        "node_unavailable" -> context.getString(R.string.err_node_unavailable)
        "device_limit" -> context.getString(R.string.err_device_limit)
        "connect_failed" -> context.getString(R.string.err_connect_failed)
        "unauthorized", "signed_out", "sessions_ended" -> context.getString(R.string.err_unauthorized)
        "already_claimed" -> context.getString(R.string.claimed_today)
        "device_has_account" -> context.getString(R.string.err_device_has_account)
        "platform_not_included" -> context.getString(R.string.err_platform_not_included)
        "not_supported", "not_found", "not_implemented", "method_not_allowed" -> context.getString(R.string.err_not_supported)
        "network", "unreachable" -> context.getString(R.string.err_network)
        else -> context.getString(R.string.err_generic, code)
    }
}
