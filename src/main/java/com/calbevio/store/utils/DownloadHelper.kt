/*
 * Downloads a store item over HTTP into a file whose name is built from its title and URL, then
 * reports the outcome through toasts posted to the main thread. downloadItem moves onto the IO
 * dispatcher and hands off to downloadItemBody. The network paths fall back in a chain: from
 * public Downloads to the app's own storage. The progress variant sends percentages to the caller
 * on the main thread, with -1 on an HTTP error. Each path opens its own HttpURLConnection with a
 * 20-second connect timeout and a 35-second read timeout.
 */
package com.calbevio.store.utils

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DownloadHelper {

    private const val CLOUDFLARE_URL = "https://store-api.example"
    private const val API_TOKEN = "YOUR_API_TOKEN"

    /**
     * On API 29 (Q) and above this returns true without checking anything. Below that it needs
     * WRITE_EXTERNAL_STORAGE to have been granted.
     */
    fun hasStoragePermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The title is trimmed, then characters not allowed in file names, CR, LF and spaces become
     * underscores. A non-blank explicitExt wins; otherwise the lowercased URL picks the extension,
     * checked in the order apk, aia, aix, zip. The match uses contains, so ".apk" anywhere in the
     * URL counts. For example, title " My App " with URL ".../file.APK" gives "My_App.apk". With
     * isAix set and a URL containing ".zip", it gives "My_App.zip".
     */
    fun getSanitizedFileName(
        title: String,
        isAix: Boolean,
        originalUrl: String?,
        explicitExt: String? = null
    ): String {
        val clean = title.trim().replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_").replace(" ", "_")
        if (!explicitExt.isNullOrBlank()) {
            // Both "aix" and ".aix" become ".aix". The suffix check ignores case, so "App.AIX"
            // keeps its name as it is.
            val ext = if (explicitExt.startsWith(".")) explicitExt else ".$explicitExt"
            if (!clean.endsWith(ext, ignoreCase = true)) {
                return "$clean$ext"
            }
            return clean
        }
        val url = originalUrl?.lowercase(Locale.ROOT).orEmpty()
        return when {
            url.contains(".apk") || clean.endsWith(".apk", true) -> {
                if (!clean.endsWith(".apk", true)) "$clean.apk" else clean
            }
            url.contains(".aia") || clean.endsWith(".aia", true) -> {
                if (!clean.endsWith(".aia", true)) "$clean.aia" else clean
            }
            // isAix only forces .aix when the URL does not mention .zip. An explicit ".aix" in the
            // URL or title still wins.
            url.contains(".aix") || (isAix && !url.contains(".zip")) || clean.endsWith(".aix", true) -> {
                if (!clean.endsWith(".aix", true)) "$clean.aix" else clean
            }
            else -> {
                if (!clean.endsWith(".zip", true)) "$clean.zip" else clean
            }
        }
    }

    /**
     * The work runs on Dispatchers.IO, so callers may call this from the main thread. A null
     * originalUrl is passed on as an empty string.
     */
    suspend fun downloadItem(
        context: Context,
        title: String,
        isAix: Boolean,
        originalUrl: String?,
        forceAppStorage: Boolean = false,
        explicitExt: String? = null,
        onProgress: ((Int) -> Unit)? = null
    ): Unit = withContext(Dispatchers.IO) {
        // downloadItemBody checks the link (a blank one gets its toast), resolves worker links and
        // picks the path: with a callback the progress path, else DownloadManager or a direct copy.
        downloadItemBody(title, isAix, originalUrl.orEmpty(), explicitExt, context, onProgress, forceAppStorage)
    }

    /**
     * This method blocks, so it must be called off the main thread. It returns early with a toast
     * on a non-2xx response. Any exception, and a null MediaStore insert on Q and above, falls
     * through to downloadDirectlyToAppStorage.
     */
    internal fun downloadDirectStreamToPublic(context: Context, fileUrl: String, fileName: String) {
        try {
            showToast(context, "Downloading $fileName directly to Downloads...")
            val url = URL(fileUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 20_000
            connection.readTimeout = 35_000
            connection.connect()

            if (connection.responseCode !in 200..299) {
                showToast(context, "Download failed: Server returned HTTP ${connection.responseCode}")
                connection.disconnect()
                return
            }

            val mimeType = when {
                // .aix and .aia files get the generic binary MIME type. Anything that is not .apk
                // is treated as zip.
                fileName.endsWith(".aix", true) || fileName.endsWith(".aia", true) -> "application/octet-stream"
                fileName.endsWith(".apk", true) -> "application/vnd.android.package-archive"
                else -> "application/zip"
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING set to 1 keeps the new Downloads entry hidden from other apps
                    // until the copy finishes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    // A failed copy drops its pending row before the catch below retries.
                    try {
                        resolver.openOutputStream(uri)?.use { output ->
                            connection.inputStream.use { input -> input.copyTo(output) }
                        }
                    } catch (e: Exception) {
                        resolver.delete(uri, null, null)
                        throw e
                    }
                    // The values are cleared so that the update below changes only IS_PENDING back
                    // to 0, which publishes the file.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    showToast(context, "✅ Download Complete! Saved to Downloads: $fileName")
                    return
                }
            } else {
                // Below Q the file goes straight into the shared Downloads directory. The media
                // scanner is then told about it so it shows up in other apps.
                @Suppress("DEPRECATION")
                val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!publicDownloads.exists()) {
                    publicDownloads.mkdirs()
                }
                val file = File(publicDownloads, fileName)
                FileOutputStream(file).use { output ->
                    connection.inputStream.use { input -> input.copyTo(output) }
                }
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
                showToast(context, "✅ Download Complete! Saved to Downloads: $fileName")
                return
            }

            downloadDirectlyToAppStorage(context, fileUrl, fileName)
        } catch (e: Exception) {
            downloadDirectlyToAppStorage(context, fileUrl, fileName)
        }
    }

    /**
     * forceAppStorage skips public Downloads altogether. Otherwise the file is written straight
     * into the public Downloads directory using File, with no MediaStore entry. Any exception
     * reruns the download into app storage with the same callback.
     */
    internal suspend fun downloadDirectStreamWithProgress(
        context: Context,
        fileUrl: String,
        fileName: String,
        forceAppStorage: Boolean,
        onProgress: (Int) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        if (forceAppStorage) {
            downloadDirectlyToAppStorageWithProgress(context, fileUrl, fileName, onProgress)
            return@withContext
        }
        try {
            // A first report of 1 is sent on the main thread before connecting, so the caller sees
            // that the download has started.
            withContext(Dispatchers.Main, StreamProgressPctReporter(onProgress, 1))
            val connection = URL(fileUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 20_000
            connection.readTimeout = 35_000
            connection.connect()
            if (connection.responseCode !in 200..299) {
                // -1 tells the callback that the server refused the request. No fallback is tried
                // after this.
                withContext(Dispatchers.Main) { onProgress(-1) }
                showToast(context, "Download failed: Server returned HTTP ${connection.responseCode}")
                return@withContext
            }
            // This is -1 when the server sends no length. In that case copyWithProgress sends no
            // percentages, and only the final completion report follows.
            val totalBytes = connection.contentLengthLong
            @Suppress("DEPRECATION")
            val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!publicDownloads.exists()) {
                publicDownloads.mkdirs()
            }
            val file = File(publicDownloads, fileName)
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    copyWithProgress(input, output, totalBytes, onProgress)
                }
            }
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
            withContext(Dispatchers.Main, StreamProgressCompleteReporter(onProgress))
            showToast(context, "✅ Download Complete! Saved to Downloads: $fileName")
        } catch (e: Exception) {
            // Public Downloads not writable: fall back to the app's own storage
            downloadDirectlyToAppStorageWithProgress(context, fileUrl, fileName, onProgress)
        }
    }

    private suspend fun downloadDirectlyToAppStorageWithProgress(
        context: Context,
        fileUrl: String,
        fileName: String,
        onProgress: (Int) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        // A DirectDownloadTask is built for this file and invoked with the current IO coroutine
        // scope.
        DirectDownloadTask(context, fileName, fileUrl, onProgress)(this)
    }

    // Copies the stream and reports the percentage on the main thread whenever it changes
    private suspend fun copyWithProgress(
        input: InputStream,
        output: OutputStream,
        totalBytes: Long,
        onProgress: (Int) -> Unit
    ) {
        // lastPct starts at 0, so 0% is never reported from here. Example: with totalBytes 1000,
        // reading 250 bytes reports 25, and each later report needs the whole percent to change.
        // The copied * 100 product is done in Long before dividing.
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var copied = 0L
        var lastPct = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            copied += read
            if (totalBytes > 0) {
                val pct = (copied * 100 / totalBytes).toInt()
                if (pct != lastPct) {
                    lastPct = pct
                    withContext(Dispatchers.Main, StreamProgressPctReporter(onProgress, pct))
                }
            }
        }
    }

    /**
     * This is the last fallback. It writes under getExternalFilesDir(Downloads), or under filesDir
     * when that returns null, and neither location needs a storage permission. Failures end in a
     * toast carrying the exception message, with no further retry.
     */
    internal fun downloadDirectlyToAppStorage(context: Context, fileUrl: String, fileName: String) {
        try {
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs()
            }
            val file = File(downloadsDir, fileName)
            val url = URL(fileUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 20_000
            connection.readTimeout = 35_000
            connection.connect()
            if (connection.responseCode !in 200..299) {
                showToast(context, "Download Failed: HTTP ${connection.responseCode}")
                return
            }
            FileOutputStream(file).use { output ->
                connection.inputStream.use { input -> input.copyTo(output) }
            }
            showToast(context, "✅ Saved to App Downloads: $fileName")
        } catch (e: Exception) {
            showToast(context, "Download Failed: ${e.localizedMessage ?: "Unknown error"}")
        }
    }

    /**
     * Posting to the main Looper lets the IO-thread download paths show toasts, because a Toast
     * needs a thread that has a Looper.
     */
    internal fun showToast(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
