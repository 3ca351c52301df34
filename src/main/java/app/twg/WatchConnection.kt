/*
 * Suspends while Telemetry.flush runs, then returns; it reads no connection state itself.
 */
package app.twg

suspend fun watchConnection() {
    Telemetry.flush()
}
