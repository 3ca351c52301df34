package app.twg

/** Flushes pending telemetry. */
suspend fun flushTelemetry() {
    // Any exception from the flush reaches the caller; nothing here catches it.
    Telemetry.flush()
}
