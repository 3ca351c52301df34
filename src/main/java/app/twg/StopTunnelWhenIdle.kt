/*
 * Suspends until Connection.awaitIdle returns, and performs no further steps of its own.
 */
package app.twg

suspend fun stopTunnelWhenIdle() {
    Connection.awaitIdle()
}
