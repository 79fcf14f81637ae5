/*
 * Runs the app's outer frame through the UI: drawer entries, the offline modal, the share buttons
 * and the update check. Intents are read from the device helper rather than performed, so each
 * check inspects an intent's action, package or data. Some tests change server state mid-test to
 * move the app into its next state. They either stop and restart StoreServer on the same port or
 * raise the version with adminUpdate.
 */
package com.calbevio.store

import android.content.Intent
import android.provider.Settings
import com.calbevio.store.stubs.StoreServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameTest : AppTest() {

    @Test
    fun drawerEntriesReachTheirPartsAndCloseIt() {
        device.tap("Menu")
        device.tap("Privacy Policy")
        // The privacy entry sends the server's privacy page as intent data, and the drawer closes
        // after each entry.
        assertEquals("${server.baseUrl}/files/privacy.html", device.intents().single().dataString)
        assertFalse(device.has("Close navigation menu"))
        device.tap("Menu")
        // Once the theme toggle applies, its label changes to the opposite action.
        device.tap("Light Mode")
        assertTrue(device.waitFor("Switch to dark theme"))
        assertFalse(device.has("Close navigation menu"))
    }

    @Test
    fun offlineModalShowsUntilRetryReachesTheServer() {
        // With the server stopped before the restart, the start-up check finds it unreachable.
        server.stop()
        device.restart()
        assertTrue(device.waitFor("No Internet Connection"))
        device.tap("Open Settings")
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, device.intents().single().action)
        device.tap("Retry Connection")
        // Retrying while the server is still down keeps the modal up.
        assertTrue(device.has("No Internet Connection"))
        // Restarting on the same port lets the next retry succeed; reassigning server makes
        // stopApp stop this new instance.
        server = StoreServer(File("stubs/data"), File("stubs/files")).start(port)
        device.tap("Retry Connection")
        assertTrue(waitUntil { !device.has("No Internet Connection") })
        assertTrue(device.waitFor("PDF Viewer Pro"))
    }

    @Test
    fun shareButtonsSendTheAppsLinkAndCopyFillsTheClipboard() {
        // The shared link is an APK file URL on the server.
        val link = "${server.baseUrl}/files/CalbeVioStore_v2.2.apk"
        device.tap("Menu")
        device.tap("Share App")
        assertTrue(device.waitFor("Official Store • v2.1"))
        listOf("WhatsApp", "Telegram", "Facebook", "X / Twitter", "Quick Share").forEach { device.tap(it) }
        val intents = device.intents()
        // One intent per button, in tap order: a direct send, three web links, then the system
        // chooser.
        assertEquals(listOf(Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER), intents.map { it.action })
        assertEquals("com.whatsapp", intents[0].`package`)
        assertTrue(intents[0].getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        // Each web share URL names its site and carries the link URL-encoded.
        assertTrue(listOf("t.me", "facebook.com", "twitter.com").zip(intents.subList(1, 4)).all { (host, i) -> i.dataString!!.contains(host) && i.dataString!!.contains(android.net.Uri.encode(link)) })
        device.tap("Copy")
        assertEquals(link, device.clipboard())
    }

    @Test
    fun checkForUpdateAsksTheServerAndDownloadsTheNewerVersion() {
        device.tap("Menu")
        device.tap("Check for Update")
        // The first check finds nothing newer; adminUpdate then raises the server's version to
        // 2.2, so the second check offers it.
        assertTrue(waitToast("You have the latest version (v2.1)"))
        adminUpdate("Aix_Apk_Update", "Id", "231231987", """{"version":"2.2"}""")
        device.tap("Menu")
        device.tap("Check for Update")
        assertTrue(device.waitFor("Update available: v2.2"))
        device.tap("Update Now")
        assertTrue(device.waitFor("Download complete! Opening installer..."))
        // Progress is a fraction and reaches 1f on completion.
        assertEquals(1f, viewModel.updateDownloadProgress.value)
        val installer = device.intents().single()
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer intent points at the file saved under the new version's name.
        assertTrue(installer.dataString!!.endsWith("CalbeVioStore_v2.2.apk"))
    }
}
