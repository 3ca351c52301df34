/*
 * Calls "create_order" through Core.call, sending the plan id under the key "id", along with the
 * pay type and the model's channel.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun purchaseOrderReply(planId: String, paytype: String, model: Model): JsonObject {
    return Core.call("create_order") {
        it["id"] = planId
        it["paytype"] = paytype
        it["channel"] = model.channel
    }
}
