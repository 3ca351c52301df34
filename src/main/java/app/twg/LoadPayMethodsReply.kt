/*
 * Asks Core.call for "pay_methods", passing the model's channel as the only parameter.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun loadPayMethodsReply(model: Model): JsonObject {
    return Core.call("pay_methods") {
        it["channel"] = model.channel
    }
}
