/*
 * Streams an update APK into the app's external Downloads folder, or into the cache folder when
 * that is unavailable. It publishes throttled progress to the view model's state and then hands
 * the finished file to installApkFile. The blocking network work runs on Dispatchers.IO inside
 * viewModelScope. Every state change and every callback runs in a child coroutine on Main. A 3xx
 * reply is followed once by hand in its own copy of the streaming loop; every other outcome falls
 * through to a shared 2xx check that either streams from the current connection or reports the
 * server code.
 */
package com.calbevio.store.viewmodel

import android.content.Context
import android.os.Environment
import androidx.lifecycle.viewModelScope
import com.calbevio.store.models.AppUpdateInfo
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Downloads the update APK from [downloadUrl], tracks progress, and launches system installer.
 * [onInstalledOrError] is called with true if download completed successfully, otherwise false with error message.
 */
internal fun StoreViewModel.downloadUpdateApk(
    downloadUrl: String,
    context: Context,
    info: AppUpdateInfo,
    onInstalledOrError: (Boolean, String?) -> Unit
) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val url = URL(downloadUrl)
            var connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // HttpURLConnection follows same-protocol redirects itself, so the manual 3xx handling
            // below only sees redirects it declines, such as a switch from HTTP to HTTPS.
            connection.instanceFollowRedirects = true
            connection.connect()

            // Reading responseCode blocks until the response headers arrive.
            var responseCode = connection.responseCode
            // Follow one redirect manually
            if (responseCode in 300..399) {
                val newLocation = connection.getHeaderField("Location")
                // Without a Location header, responseCode stays in the 3xx range and the error
                // branch reports it.
                if (!newLocation.isNullOrEmpty()) {
                    connection.disconnect()
                    // A relative Location has no protocol, so URL throws MalformedURLException,
                    // which the outer catch reports.
                    val redirectUrl = URL(newLocation)
                    val redirectConn = redirectUrl.openConnection() as HttpURLConnection
                    redirectConn.connectTimeout = 15000
                    redirectConn.readTimeout = 30000
                    redirectConn.connect()
                    responseCode = redirectConn.responseCode
                    // Reassigning connection lets the fall-through check and its disconnect act on
                    // the redirected connection when it is not 2xx.
                    connection = redirectConn
                    if (responseCode in 200..299) {
                        // contentLengthLong is -1 when the length is unknown, which selects the
                        // fixed 0.5 progress and the "MB downloaded" text.
                        val fileLength = redirectConn.contentLengthLong
                        val input = redirectConn.inputStream

                        val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
                        if (!downloadDir.exists()) downloadDir.mkdirs()

                        val outputFile = File(downloadDir, "CalbeVioStore_v${info.version ?: "new"}.apk")
                        // Each version has its own file name, and a null version gives
                        // CalbeVioStore_vnew.apk, so a repeat download replaces the earlier file.
                        if (outputFile.exists()) outputFile.delete()

                        val output = FileOutputStream(outputFile)
                        val data = ByteArray(8192)
                        var total = 0L
                        var count: Int
                        var lastUpdate = System.currentTimeMillis()

                        // read returns -1 at end of stream; also stores each chunk size in count
                        // before the comparison.
                        while (input.read(data).also { count = it } != -1) {
                            total += count
                            output.write(data, 0, count)

                            val currentTime = System.currentTimeMillis()
                            // Updates are throttled to roughly one every 80 ms, plus one when
                            // total reaches the declared length. For example, 2,621,440 of
                            // 5,242,880 bytes gives 0.5 and "2.5 MB / 5.0 MB (50%)".
                            if (currentTime - lastUpdate > 80 || total == fileLength) {
                                val progress = if (fileLength > 0) total.toFloat() / fileLength.toFloat() else 0.5f
                                // Clamping keeps progress at 1 even if the server sends more bytes
                                // than it declared.
                                val clampedProg = progress.coerceIn(0f, 1f)
                                val downloadedMb = total / (1024f * 1024f)
                                val totalMb = if (fileLength > 0) fileLength / (1024f * 1024f) else downloadedMb
                                val percent = (clampedProg * 100).toInt()

                                // Each posted update captures the values computed in this
                                // iteration, so a later chunk cannot change what an earlier update
                                // shows.
                                launch(Dispatchers.Main) {
                                    _updateDownloadProgress.value = clampedProg
                                    _updateDownloadStatus.value = if (fileLength > 0) {
                                        String.format(Locale.US, "%.1f MB / %.1f MB (%d%%)", downloadedMb, totalMb, percent)
                                    } else {
                                        String.format(Locale.US, "%.1f MB downloaded", downloadedMb)
                                    }
                                }
                                lastUpdate = currentTime
                            }
                        }

                        // The output is flushed and closed before the installer is opened, so it
                        // sees the whole file.
                        output.flush()
                        output.close()
                        input.close()
                        redirectConn.disconnect()

                        // The true callback means the bytes were written and installApkFile was
                        // called, not that the install finished.
                        launch(Dispatchers.Main) {
                            _updateDownloadProgress.value = 1f
                            _updateDownloadStatus.value = "Download complete! Opening installer..."
                            _isDownloadingUpdate.value = false
                            _updateDownloadedFile.value = outputFile
                            installApkFile(context, outputFile)
                            onInstalledOrError(true, null)
                        }
                        // Returning here skips the shared streaming code below, which would
                        // otherwise read the same connection again.
                        return@launch
                    }
                }
            }

            // Download from the current connection, or report the server code
            if (responseCode in 200..299) {
                // This block mirrors the redirect branch line for line, so a change to one copy
                // needs the same change in the other.
                val fileLength = connection.contentLengthLong
                val input = connection.inputStream

                val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
                if (!downloadDir.exists()) downloadDir.mkdirs()

                val outputFile = File(downloadDir, "CalbeVioStore_v${info.version ?: "new"}.apk")
                if (outputFile.exists()) outputFile.delete()

                val output = FileOutputStream(outputFile)
                val data = ByteArray(8192)
                var total = 0L
                var count: Int
                var lastUpdate = System.currentTimeMillis()

                while (input.read(data).also { count = it } != -1) {
                    total += count
                    output.write(data, 0, count)

                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastUpdate > 80 || total == fileLength) {
                        val progress = if (fileLength > 0) total.toFloat() / fileLength.toFloat() else 0.5f
                        val clampedProg = progress.coerceIn(0f, 1f)
                        val downloadedMb = total / (1024f * 1024f)
                        val totalMb = if (fileLength > 0) fileLength / (1024f * 1024f) else downloadedMb
                        val percent = (clampedProg * 100).toInt()

                        launch(Dispatchers.Main) {
                            _updateDownloadProgress.value = clampedProg
                            _updateDownloadStatus.value = if (fileLength > 0) {
                                String.format(Locale.US, "%.1f MB / %.1f MB (%d%%)", downloadedMb, totalMb, percent)
                            } else {
                                String.format(Locale.US, "%.1f MB downloaded", downloadedMb)
                            }
                        }
                        lastUpdate = currentTime
                    }
                }

                output.flush()
                output.close()
                input.close()
                connection.disconnect()

                launch(Dispatchers.Main) {
                    _updateDownloadProgress.value = 1f
                    _updateDownloadStatus.value = "Download complete! Opening installer..."
                    _isDownloadingUpdate.value = false
                    _updateDownloadedFile.value = outputFile
                    installApkFile(context, outputFile)
                    onInstalledOrError(true, null)
                }
            } else {
                // Any non-2xx code ends here, including a 3xx that was not followed.
                launch(Dispatchers.Main) {
                    _isDownloadingUpdate.value = false
                    _updateDownloadStatus.value = "Download failed: Server code $responseCode"
                    onInstalledOrError(false, "Server returned code $responseCode")
                }
                connection.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // e.message can be null, which would show as "Download error: null" and be passed to
            // the callback as null.
            launch(Dispatchers.Main) {
                _isDownloadingUpdate.value = false
                _updateDownloadStatus.value = "Download error: ${e.message}"
                onInstalledOrError(false, e.message)
            }
        }
    }
}
