package app.twg

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object Connection {
    /** Signs in as a guest unless already signed in; returns null when already signed in. */
    fun ensureSignedIn(): JsonObject? =
        if (Core.call("signed_in")["signed_in"]?.jsonPrimitive?.booleanOrNull == true) null else Core.call("guest")

    /** Sends the `prepare` operation for a request and returns the core's reply. */
    fun prepare(request: ConnectionRequest): JsonObject = Core.call("prepare") {
        it["node_id"] = request.nodeId
        it["transport"] = request.transport
        it["adblock"] = request.adblock
        it["port_forward"] = request.portForward
        it["bypass_local"] = request.bypassLocal
        it["split"] = request.split
        it["networks"] = request.networks
    }

    /** Polls the core until its phase is `idle` or [timeoutMs] has passed. */
    fun awaitIdle(timeoutMs: Long = 12_000) {
        // Returns silently on timeout, so callers cannot tell idle from expiry. Polling every 200
        // ms, the default 12 s allows about 60 status checks.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // A missing or non-string phase counts as not idle.
            if (Core.status()["phase"]?.jsonPrimitive?.contentOrNull == "idle") return
            Thread.sleep(200)
        }
    }
}
