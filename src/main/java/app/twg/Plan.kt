/*
 * Holds a plan's expiry, traffic, speed and device limits; trafficTotal defaults to null.
 */
package app.twg

data class Plan(
    val name: String,
    val expiresAt: Long?,
    val trafficLeft: Long?,
    val downKbps: Int,
    val upKbps: Int,
    val maxDevices: Int,
    val maxOnline: Int,
    val trafficTotal: Long? = null,
)
