/*
 * Holds an immutable status snapshot of phase text, timing, size, byte counts and port.
 */
package app.twg

/**
 * Every field has a default, so Status() gives phase "idle" with empty strings and zeros.
 */
data class Status(
    val phase: String = "idle",
    val transport: String = "",
    val detail: String = "",
    val rttMs: Double = 0.0,
    val mtu: Int = 0,
    val txBytes: Long = 0,
    val rxBytes: Long = 0,
    val forwardedPort: Int = 0
)
