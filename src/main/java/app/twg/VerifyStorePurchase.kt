/*
 * Forwards a store purchase to "verify_store_purchase", sending planId as "id", token as
 * "purchase_token", and the model's channel alongside the provider and product_id values.
 */
package app.twg

import kotlinx.serialization.json.JsonObject

suspend fun verifyStorePurchase(provider: String, planId: String, productId: String, token: String, model: Model): JsonObject = Core.call("verify_store_purchase") { put("provider", provider); put("id", planId); put("product_id", productId); put("purchase_token", token); put("channel", model.channel) }
