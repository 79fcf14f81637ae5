/*
 * Turns a catalog item's link into a usable download URL, then starts the download in one of
 * several ways. The single suspend function builds a file name and rejects unusable links. For
 * worker links that ask for a temporary link, it calls the worker API, retrying once with the bare
 * title after an HTTP error, to get the real URL; other links go through
 * AppUtils.formatDriveImageUrl. With a progress callback the file is streamed with progress;
 * without one it uses the system DownloadManager when storage permission allows, otherwise a
 * direct stream. Each failure branch shows a toast and then resets progress state on the Main
 * dispatcher.
 */
package com.calbevio.store.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * isAix and explicitExt shape both the file name and the extension sent to the worker, and
 * forceAppStorage skips the permission check in the no-callback path.
 */
@Suppress("NAME_SHADOWING")
internal suspend fun downloadItemBody(
    title: String,
    isAix: Boolean,
    originalUrl: String,
    explicitExt: String? = null,
    context: Context,
    onProgress: ((Int) -> Unit)?,
    forceAppStorage: Boolean
) {
    // Computed before the try, so an exception from getSanitizedFileName is not caught below and
    // propagates to the caller.
    val fileName = DownloadHelper.getSanitizedFileName(title, isAix, originalUrl, explicitExt)
    try {
        DownloadHelper.showToast(context, "Preparing download: $fileName...")
        if (originalUrl.isBlank() || originalUrl.equals("null", true) || originalUrl == "#" || !originalUrl.contains("http", true)) {
            DownloadHelper.showToast(context, "Download link is not available.")
            // Without a callback, the shared dialog fields are cleared, with -1f as the progress
            // value; with a callback, ProgressResetTask receives it along with this
            // Main-dispatcher scope.
            withContext(Dispatchers.Main) {
                if (onProgress == null) {
                    DownloadDialogStateManager.currentProgress = -1f
                    DownloadDialogStateManager.selectedTitle = null
                    DownloadDialogStateManager.selectedItem = null
                } else {
                    ProgressResetTask(onProgress)(this)
                }
            }
        } else {
            // Both a worker host match and the generate_temp_link action are required; a worker
            // URL with any other action takes the else branch at the end.
            val isWorkerLink = (originalUrl.contains("workers.dev") || originalUrl.contains("https://download-worker.example")) && originalUrl.contains("action=generate_temp_link")
            val downloadUrl = if (isWorkerLink) {
                // A parse failure leaves workerUri null, so the file and token below fall back to
                // their defaults.
                val workerUri = try {
                    Uri.parse(originalUrl)
                } catch (e: Exception) {
                    null
                }
                val originalFileNameRaw = workerUri?.getQueryParameter("file")?.trim()
                val workerToken = workerUri?.getQueryParameter("token")?.takeIf { token -> token.isNotBlank() } ?: "YOUR_WORKER_TOKEN"

                // Example: "My App: v2" becomes "My App_ v2" after the first replace, then
                // "My_App__v2" after whitespace runs collapse.
                val cleanTitle = title.trim().replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_")
                    .replace(Regex("\\s+"), "_")

                // An explicit extension wins, with its leading dot stripped; apk, aia, aix and zip
                // are then tried in that order against the name or URL. Because isAix already
                // matches the aix case, the else branch only runs when isAix is false and so
                // yields "zip".
                val finalExt = when {
                    !explicitExt.isNullOrBlank() -> explicitExt.removePrefix(".")
                    fileName.endsWith(".apk", true) || originalUrl.contains(".apk", true) -> "apk"
                    fileName.endsWith(".aia", true) || originalUrl.contains(".aia", true) -> "aia"
                    fileName.endsWith(".aix", true) || originalUrl.contains(".aix", true) || isAix -> "aix"
                    fileName.endsWith(".zip", true) || originalUrl.contains(".zip", true) -> "zip"
                    else -> if (isAix) "aix" else "zip"
                }

                // A file query parameter on the incoming link is used as is; otherwise, for
                // example, cleanTitle "Tool" with "aix" gives "Tool.aix", and "Tool.aix" stays
                // unchanged.
                val fileParamValue = if (!originalFileNameRaw.isNullOrEmpty()) originalFileNameRaw else if (cleanTitle.endsWith(".$finalExt", true)) cleanTitle else "$cleanTitle.$finalExt"

                // Dropping the query keeps only the worker endpoint, so the action, token and file
                // parameters can be rebuilt below.
                val baseWorkerUrl = if (originalUrl.contains("?")) originalUrl.substringBefore("?") else "https://download-worker.example"

                // Only the file value is URL-encoded; the token is inserted as taken from the
                // incoming query.
                val tempLinkApiUrl = "$baseWorkerUrl?action=generate_temp_link&token=$workerToken&file=${Uri.encode(fileParamValue)}"

                // run is inline, so each return inside it exits downloadItemBody itself. The
                // blocking HTTP calls run on whatever dispatcher the caller uses.
                val resolvedTempLink: String = run {
                    val conn = URL(tempLinkApiUrl).openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    // Reading responseCode sends the request; connection or timeout errors surface
                    // here and reach the outer catch.
                    val code = conn.responseCode

                    if (code in 200..299) {
                        val res = conn.inputStream.bufferedReader().use { r -> r.readText() }
                        conn.disconnect()
                        val json = JSONObject(res)
                        // Only status "success" is accepted; a missing tempLink makes optString
                        // return an empty string, which the blank check further down rejects.
                        if (json.optString("status") == "success") {
                            json.optString("tempLink")
                        } else {
                            DownloadHelper.showToast(context, "Server Error: ${json.optString("error", "Unable to generate download link")} ($fileName)")
                            withContext(Dispatchers.Main) {
                                if (onProgress == null) {
                                    DownloadDialogStateManager.currentProgress = -1f
                                    DownloadDialogStateManager.selectedTitle = null
                                    DownloadDialogStateManager.selectedItem = null
                                } else {
                                    ProgressResetTask(onProgress)(this)
                                }
                            }
                            return
                        }
                    } else {
                        conn.disconnect()
                        var apiResponseCode = code
                        var fallbackLink: String? = null
                        // Example: "Tool.aix" fails, so the API is asked again for "Tool"; a value
                        // with no dot gets no retry.
                        val isDevAsset = fileParamValue.contains(".")
                        if (isDevAsset) {
                            // Retry with the cleaned title alone, without an extension
                            val fallbackApiUrl = "$baseWorkerUrl?action=generate_temp_link&token=$workerToken&file=${Uri.encode(cleanTitle)}"
                            val fallbackConn = URL(fallbackApiUrl).openConnection() as HttpURLConnection
                            fallbackConn.requestMethod = "GET"
                            fallbackConn.connectTimeout = 15000
                            fallbackConn.readTimeout = 15000

                            val fallbackCode = fallbackConn.responseCode
                            // The retry's code replaces the first one, so the toast reports the
                            // most recent HTTP status.
                            apiResponseCode = fallbackCode
                            if (fallbackCode in 200..299) {
                                val fallbackRes = fallbackConn.inputStream.bufferedReader().use { r -> r.readText() }
                                val fallbackJson = JSONObject(fallbackRes)
                                if (fallbackJson.optString("status") == "success") {
                                    fallbackLink = fallbackJson.optString("tempLink")
                                }
                            }
                            fallbackConn.disconnect()
                        }

                        // A blank result covers a non-2xx retry, a non-success status, an empty
                        // tempLink and a skipped retry.
                        if (fallbackLink.isNullOrBlank()) {
                            DownloadHelper.showToast(context, "Connection error: Server returned HTTP $apiResponseCode")
                            withContext(Dispatchers.Main) {
                                if (onProgress == null) {
                                    DownloadDialogStateManager.currentProgress = -1f
                                    DownloadDialogStateManager.selectedTitle = null
                                    DownloadDialogStateManager.selectedItem = null
                                } else {
                                    ProgressResetTask(onProgress)(this)
                                }
                            }
                            return
                        }
                        fallbackLink
                    }
                }

                resolvedTempLink
            } else {
                // The formatted result is not checked here; a null or blank value is handled by
                // the branch below.
                AppUtils.formatDriveImageUrl(originalUrl)
            }

            if (!downloadUrl.isNullOrBlank()) {
                if (onProgress != null) {
                    DownloadHelper.downloadDirectStreamWithProgress(context, downloadUrl, fileName, forceAppStorage, onProgress)
                } else {
                    // forceAppStorage skips the permission check and always ends in
                    // downloadDirectlyToAppStorage.
                    val hasStorage = if (forceAppStorage) false else DownloadHelper.hasStoragePermission(context)
                    if (hasStorage) {
                        try {
                            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                                .setTitle(fileName)
                                .setDescription("AIX Hub Store is downloading $fileName")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setAllowedOverMetered(true)
                                .setAllowedOverRoaming(true)

                            // Both branches set the same public Downloads destination; the
                            // older-API branch also creates that directory when it is missing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                            } else {
                                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                            }

                            // as? yields null if the service is unavailable, which skips the
                            // enqueue and falls through to the direct stream.
                            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                            if (downloadManager != null) {
                                downloadManager.enqueue(request)
                                DownloadHelper.showToast(context, "Download Started! Check Notifications.")
                                // Returning after enqueue skips the stream fallback; the system
                                // notification reports completion instead of a progress callback.
                                return
                            }
                        } catch (e: Exception) {
                            // Falls back to a direct stream download below
                        }
                        // Reached when building or enqueuing the request threw, or when no
                        // DownloadManager was available.
                        DownloadHelper.downloadDirectStreamToPublic(context, downloadUrl, fileName)
                    } else {
                        DownloadHelper.downloadDirectlyToAppStorage(context, downloadUrl, fileName)
                    }
                }
            } else {
                DownloadHelper.showToast(context, "Error: Download URL could not be resolved.")
                withContext(Dispatchers.Main) {
                    if (onProgress == null) {
                        DownloadDialogStateManager.currentProgress = -1f
                        DownloadDialogStateManager.selectedTitle = null
                        DownloadDialogStateManager.selectedItem = null
                    } else {
                        ProgressResetTask(onProgress)(this)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Catches network, timeout and JSON parse failures; the toast, then the same reset as above.
        DownloadHelper.showToast(context, "Download Failed: ${e.localizedMessage ?: "Unknown error"}")
        // Switches to Main for the same state reset that the earlier failure branches use.
        withContext(Dispatchers.Main) {
            if (onProgress == null) {
                DownloadDialogStateManager.currentProgress = -1f
                DownloadDialogStateManager.selectedTitle = null
                DownloadDialogStateManager.selectedItem = null
            } else {
                ProgressResetTask(onProgress)(this)
            }
        }
    }
}
