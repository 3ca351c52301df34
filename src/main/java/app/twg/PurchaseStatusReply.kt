/*
 * Queries "order_status" through Core.call, sending the payment's order number under the key "id".
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun purchaseStatusReply(payment: Model.Payment): JsonObject {
    return Core.call("order_status") {
        it["id"] = payment.orderNo
    }
}
