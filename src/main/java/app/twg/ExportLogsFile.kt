package app.twg

import android.app.Application
import java.io.File

/**
 * Writes the diagnostics file for the current user; any failure yields null.
 */
suspend fun Model.exportLogsFile(): File? = runCatching {
    // When me is null, Diagnostics.write receives a null id.
    Diagnostics.write(getApplication<Application>(), me?.id)
}.getOrNull()
