/*
 * Downloads a URL into the app's downloads folder, or internal files if that is unavailable, and
 * reports progress through a callback. The file name is checked to resolve inside that folder,
 * then the body is streamed to disk while reporter blocks run on the main dispatcher. Both an HTTP
 * error status and a thrown exception end in a toast and the failure reporter instead of reaching
 * the caller.
 */
package com.calbevio.store.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DirectDownloadTask(
    private val context: Context,
    private val fileName: String,
    private val fileUrl: String,
    private val onProgress: (Int) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            if (!dir.exists()) dir.mkdirs()

            val baseDir = dir.canonicalFile
            val destFile = File(baseDir, fileName).canonicalFile
            // Canonical paths resolve "..", so "../x" lands outside baseDir and is rejected. An
            // empty name resolves to baseDir itself, which lacks the trailing separator, so it is
            // rejected too.
            if (!destFile.path.startsWith(baseDir.path + File.separator)) {
                throw IllegalArgumentException("Invalid file name: $fileName")
            }

            val url = URL(fileUrl)

            var totalBytes = 0L
            var downloadedBytes = 0L
            var lastEmittedPercent = -1

            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 20_000
            connection.readTimeout = 40_000
            connection.connect()

            // This returns without throwing, so the outer catch does not show a second toast.
            if (connection.responseCode !in 200..299) {
                DownloadHelper.showToast(context, "Download Failed: HTTP ${connection.responseCode}")
                connection.disconnect()
                withContext(Dispatchers.Main, DirectStorageFailureReporter(onProgress))
                return
            }

            // This is -1 when the server sends no length, which turns off percentage reporting
            // below.
            totalBytes = connection.contentLength.toLong()

            // A copy that fails partway leaves no truncated file behind.
            try {
                FileOutputStream(destFile).use { output ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(8 * 1024)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead

                            // Progress is only reported when the server sent a content length
                            if (totalBytes > 0) {
                                val percent = ((downloadedBytes * 100) / totalBytes).toInt()
                                // Full completion is left to the final reporter. With 5,000 of
                                // 1,000,000 bytes, the result is 0, clamped to 1. A finished copy
                                // computes 100, clamped to 99.
                                val clampedPercent = percent.coerceAtLeast(1).coerceAtMost(99)
                                // Consecutive chunks often yield the same percent, so a
                                // main-thread switch is skipped unless the value changed.
                                if (clampedPercent != lastEmittedPercent) {
                                    lastEmittedPercent = clampedPercent
                                    withContext(Dispatchers.Main, DirectStorageProgressPctReporter(onProgress, clampedPercent))
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                destFile.delete()
                throw e
            } finally {
                connection.disconnect()
            }

            withContext(Dispatchers.Main, DirectStorageProgressCompleteReporter(onProgress))

            DownloadHelper.showToast(context, "✅ Saved to App Downloads: $fileName")

        } catch (e: Exception) {
            DownloadHelper.showToast(context, "Download Failed: ${e.localizedMessage ?: "Unknown error"}")
            withContext(Dispatchers.Main, DirectStorageFailureReporter(onProgress))
        }
    }
}
