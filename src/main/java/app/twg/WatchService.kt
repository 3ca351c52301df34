/*
 * Only awaits Telemetry.flush, the same as watchConnection, and returns no value.
 */
package app.twg

suspend fun watchService() {
    Telemetry.flush()
}
