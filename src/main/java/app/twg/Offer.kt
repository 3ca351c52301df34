/*
 * Holds one offer's duration, traffic, speed and device limits, price and an optional Google
 * product id, which defaults to null.
 */
package app.twg

data class Offer(
    val id: String,
    val name: String,
    val durationDays: Int?,
    val trafficBytes: Long?,
    val downKbps: Int,
    val maxDevices: Int,
    val maxOnline: Int,
    val price: String?,
    val googleProductId: String? = null,
)
