/*
 * Exercises DownloadHelper against the shared store server and against short-lived FakeServers on
 * the next port. It covers file naming, worker links exchanged for temporary links, and the
 * progress values sent to the callback. Each download runs on its own thread inside runBlocking
 * while the test thread keeps idling the device. The recorded list must show 1 to 99 while reading
 * and 100 at the end, or a single -1 on failure with a toast and no saved file.
 */
package com.calbevio.store

import com.calbevio.store.utils.DownloadHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest : AppTest() {

    /** Runs a download as the app does and returns the progress values it reported. */
    private fun download(title: String, url: String, forceAppStorage: Boolean = false, ext: String? = null): List<Int> {
        val progress = mutableListOf<Int>()
        // The download blocks, so it runs off the test thread; meanwhile the test thread idles the
        // device so main-looper work such as toasts can run.
        val job = Thread { runBlocking { DownloadHelper.downloadItem(device.context, title, false, url, forceAppStorage, ext) { progress.add(it) } } }
        job.start()
        while (job.isAlive) device.idle(50)
        // A final idle flushes anything posted as the thread ended.
        device.idle(200)
        return progress
    }

    /**
     * Builds a store-server worker URL that asks for a temporary link to the given file.
     */
    private fun worker(file: String) = "${server.baseUrl}/workers.dev/?action=generate_temp_link&token=YOUR_WORKER_TOKEN&file=$file"

    @Test
    fun fileNamesTakeTheFormatFromTheExtensionOrTheLink() {
        // The space, colon and space each become an underscore ("My App: v2" to "My_App__v2"); a
        // link with no extension gives .aix for an aix item.
        assertEquals("My_App__v2.aix", DownloadHelper.getSanitizedFileName("My App: v2", true, "https://x/file", null))
        // An explicit extension wins over the link.
        assertEquals("Tool.aia", DownloadHelper.getSanitizedFileName("Tool", true, null, "aia"))
        // The link's extension is read case-insensitively, with the query string ignored.
        assertEquals("Tool.apk", DownloadHelper.getSanitizedFileName("Tool", true, "https://x/Tool.APK?v=1", null))
        // A .zip link overrides the aix default.
        assertEquals("Tool.zip", DownloadHelper.getSanitizedFileName("Tool", true, "https://x/t.zip", null))
        // A non-aix item whose link has no extension falls back to .zip.
        assertEquals("Tool.zip", DownloadHelper.getSanitizedFileName("Tool", false, "https://x/t", null))
    }

    @Test
    fun workerLinksBecomeTempLinksAndRetryByTitle() {
        assertEquals(100, download("Firebase Toolkit", worker("FirebaseToolkit.aix")).last())
        // The file is saved under the title's sanitized name, not the link's file name, with the
        // full byte count.
        assertEquals(File("stubs/files/FirebaseToolkit.aix").length(), device.files().single { it.name == "Firebase_Toolkit.aix" }.length())
        // The link's file is missing, so the worker is asked again with the title alone.
        assertEquals(100, download("QuizApp", worker("Quiz.zip")).last())
        assertTrue(device.files().any { it.name == "QuizApp.zip" })
        // Neither name exists: the error toast, -1 and nothing saved.
        assertEquals(listOf(-1), download("Nothing", worker("Nothing.zip")))
        assertTrue(device.toasts().any { it.contains("Connection error: Server returned HTTP 404") })
        // A worker reply that is not JSON also ends in -1.
        val broken = FakeServer(port + 1) { _, _ -> 200 to "busy" }
        // A plain-text reply where JSON is expected fails the download; finally stops the extra
        // server even if the download throws.
        assertEquals(listOf(-1), try { download("Broken", "http://127.0.0.1:${port + 1}/workers.dev/?action=generate_temp_link&file=B.aix") } finally { broken.stop() })
    }

    @Test
    fun progressRunsOneToNinetyNineThenHundredOrFailsWithMinusOne() {
        // A body of several reads, from the test's own server.
        val big = FakeServer(port + 1) { _, _ -> 200 to "x".repeat(64 * 1024) }
        val values = try { download("Big", "http://127.0.0.1:${port + 1}/Big.apk", forceAppStorage = true) } finally { big.stop() }
        assertEquals(100, values.last())
        assertTrue(values.size > 3 && values.dropLast(1).all { it in 1..99 })
        assertEquals(listOf(-1), download("Missing", "${server.baseUrl}/files/Missing.aix", forceAppStorage = true))
        // A blank link fails before any request is made.
        assertEquals(listOf(-1), download("Blank", " "))
        assertTrue(device.toasts().containsAll(listOf("Download Failed: HTTP 404", "Download link is not available.")))
        // Failures leave no partial file behind.
        assertTrue(device.files().none { it.name.startsWith("Missing") || it.name.startsWith("Blank") })
    }
}
