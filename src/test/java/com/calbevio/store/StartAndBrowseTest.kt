/*
 * Checks the first screen and browsing against the seeded server data: catalog order and badges,
 * the launch counters, server-side additions, tag filtering, banner navigation and the kept theme.
 * Server data is changed by a raw POST or by adminUpdate, and device.restart() then makes the app
 * load it again.
 */
package com.calbevio.store

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndBrowseTest : AppTest() {

    /**
     * Reads the first Aix_Apk_Update row. This throws if the table is empty or the cell is not
     * integer text.
     */
    private fun counter(column: String) = server.rows("Aix_Apk_Update")[0].get(column).asString.toInt()

    @Test
    fun startShowsTheServersCatalogPinnedFirstAndCountsOnce() {
        val screen = device.screen()
        // The pinned paid item leads, with its badges and prices as the model computes them.
        assertEquals(screen.indexOf("🧩 Extensions (5)") + 1, screen.indexOf("PDF Viewer Pro"))
        assertTrue(screen.containsAll(listOf("📌 PIN #1", "PAID", "🔥 20% OFF", "$8", "$10", "Rs 2240", "Buy Now")))
        // The first launch raises both counters from the seeded value to 1.
        assertTrue(waitUntil { counter("Downloads") == 1 && counter("Visiter counter for APK") == 1 })

        device.restart()
        assertTrue(waitUntil { counter("Visiter counter for APK") == 2 })
        // After the restart only the visitor counter rises, to 2. The download counter stays at 1,
        // so it is counted once and not once per launch.
        assertEquals(1, counter("Downloads"))
    }

    @Test
    fun itemAddedOnTheServerShowsAfterRestart() {
        val c = URL("${server.baseUrl}/?table=extensions_data&token=YOUR_API_TOKEN").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("""{"id":"EXT099","Title":"Brand New Ext","Price":"Free","Category":"Aix"}""".toByteArray()) }
        assertEquals(200, c.responseCode)
        device.restart()
        device.scroll("Brand New Ext")
    }

    @Test
    fun tagChipFiltersTheList() {
        device.tap("Source Codes")
        device.scroll("Login Template")
        assertFalse(device.has("ColorPicker"))
        // With the Source Codes chip selected, the filtered extension list is empty and only
        // source-code items show.
        assertTrue(viewModel.filteredExtensions.value.isEmpty())
    }

    @Test
    fun bannerTapOpensItsItem() {
        // A pinSlideTimer of 0 stops the slider moving on by itself; then tap the banner it shows.
        adminUpdate("Aix_Apk_Update", "Id", "231231987", """{"pinSlideTimer":"0"}""")
        device.restart()
        assertTrue(waitUntil { viewModel.appUpdateInfo.value?.pinSlideTimer == "0" })
        val banners = listOf("PDF Viewer Pro - 20% off" to "PDF Viewer Pro", "ColorPicker - free extension" to "ColorPicker")
        var shown: Pair<String, String>? = null
        // The slider can be showing either banner, so also{} records whichever one was found, for
        // tapping and checking later.
        assertTrue(waitUntil { banners.firstOrNull { device.has(it.first) }.also { shown = it } != null })
        val (banner, title) = shown!!
        device.tap(banner)
        assertTrue(device.waitFor("← Back to store"))
        assertTrue(device.has(title) && device.has("Description"))
        device.back()
        assertTrue(device.waitFor("🧩 Extensions (5)"))
    }

    @Test
    fun themeSwitchIsKeptAcrossRestarts() {
        device.tap("Switch to light theme")
        assertTrue(device.waitFor("Switch to dark theme"))
        device.restart()
        assertTrue(device.waitFor("Switch to dark theme"))
    }
}
