/*
 * Checks a free item's download buttons through the UI. A tap while logged out opens the login
 * dialog instead of saving anything. After logging in from that dialog, the tap saves a
 * byte-identical copy of the server file and shows a completion message and toast. It also raises
 * the item's Download_aix count on the server by one.
 */
package com.calbevio.store

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {

    /**
     * Reads a counter column of the extensions_data row with the given id; the server holds counts
     * as strings, hence toInt.
     */
    private fun count(id: String, column: String) =
        server.rows("extensions_data").first { it.get("id").asString == id }.get(column).asString.toInt()

    private fun saved(name: String) = device.files().firstOrNull { it.name == name }

    @Test
    fun freeItemButtonsAskToLogInThenSaveTheirFilesWithProgressAndCountThem() {
        val before = count("EXT001", "Download_aix")
        device.scroll("Download AIX (.aix)")
        device.tap("Download AIX (.aix)")
        assertTrue(device.waitFor("Continue with Google"))
        assertTrue(device.files().isEmpty())
        // fromMenu is false because the dialog opened by the download tap is still showing.
        login(fromMenu = false)
        device.scroll("Download AIX (.aix)")
        device.tap("Download AIX (.aix)")
        assertTrue(device.waitFor("✅ Download complete"))
        assertArrayEquals(File("stubs/files/ColorPicker.aix").readBytes(), saved("ColorPicker.aix")!!.readBytes())
        assertTrue(device.toasts().any { it.contains("Saved to") && it.contains("ColorPicker.aix") })
        // Polled, because the count may reach the server after the file is saved.
        assertTrue(waitUntil { count("EXT001", "Download_aix") == before + 1 })

        // An item with several options: each button saves its own format.
        device.scroll("AIA (.aia)")
        device.tap("AIA (.aia)")
        assertTrue(waitUntil { saved("ToastPlus.aia") != null })
        // The saved name comes from the item title, while the bytes come from the server's
        // ToastPlus_demo.aia.
        assertEquals(File("stubs/files/ToastPlus_demo.aia").length(), saved("ToastPlus.aia")!!.length())
    }
}
