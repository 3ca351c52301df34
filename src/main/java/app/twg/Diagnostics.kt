/*
 * Builds a plain-text diagnostics report in the app cache and offers it through the system share
 * sheet. write deletes any earlier report and writes header lines for the app, device, locale,
 * account and Core.status(). It then appends the end of twg.log from the files directory. share
 * wraps the returned File in a FileProvider content URI, so write must run first and its result is
 * passed to share.
 */
package app.twg

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Diagnostics package builder. It summarizes the current state and shares an app-private file. */
object Diagnostics {
    /**
     * This is the largest number of log bytes read. A bigger log contributes only its last
     * 1,500,000 bytes.
     */
    private const val LOG_BYTES = 1_500_000L

    fun write(context: Context, accountId: String?): File {
        val directory = File(context.cacheDir, "diagnostics").also { it.mkdirs() }
        // Every older report is removed, so the directory holds one file at a time. If listFiles
        // returns null, nothing is deleted.
        directory.listFiles()?.forEach { it.delete() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(directory, "twg-diagnostics-$stamp.txt")
        val status = Core.status()
        file.writer(Charsets.UTF_8).buffered().use { out ->
            out.appendLine("遨游加速器 diagnostics")
            out.appendLine("time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())}")
            out.appendLine("app: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${BuildConfig.FLAVOR}")
            out.appendLine("channel: ${Telemetry.channelCode() ?: "-"}")
            out.appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
            out.appendLine("android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ABIs ${Build.SUPPORTED_ABIS.joinToString()}")
            out.appendLine("language: ${Locale.getDefault().toLanguageTag()}")
            out.appendLine("account: ${accountId ?: "-"}")
            out.appendLine("status: $status")
            out.appendLine()
            out.appendLine("---- twg.log ----")
            val log = File(context.filesDir, "twg.log")
            if (!log.exists()) {
                out.appendLine("(no log yet)")
                // This leaves only the use lambda, so the writer still closes and write still
                // returns the file, which then contains only the header.
                return@use
            }
            RandomAccessFile(log, "r").use { raf ->
                // Only the tail of the log is included; a cut first line is dropped.
                val start = (raf.length() - LOG_BYTES).coerceAtLeast(0)
                raf.seek(start)
                // The length fits in an Int because it is at most LOG_BYTES.
                val bytes = ByteArray((raf.length() - start).toInt())
                raf.readFully(bytes)
                val content = bytes.toString(Charsets.UTF_8)
                // The first line is dropped after a seek because it may also begin mid-character.
                // If the tail holds no newline, substringAfter returns the whole content.
                out.append(if (start > 0) content.substringAfter('\n') else content)
            }
        }
        return file
    }

    fun share(context: Context, file: File) {
        // The authority must match a declared FileProvider whose paths cover cache/diagnostics.
        // Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.diagnostics_subject, BuildConfig.VERSION_NAME))
            // Without this flag the chosen app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
        context.startActivity(
            Intent.createChooser(send, context.getString(R.string.export_logs))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
