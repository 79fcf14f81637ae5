/*
 * Drives the app's purchase flows end to end through the inherited device and server, and checks
 * both what the screen shows and which rows the server holds. The first test goes from the
 * payment-method list through slip upload to a Pending order. It then sets that row to Approved
 * with adminUpdate and restarts the app so it reads the new status. The second test seeds three
 * orders over HTTP before logging in. The third checks email validation and the copy buttons.
 */
package com.calbevio.store

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseTest : AppTest() {

    /**
     * Posts one JSON row to a table with no col or val in the query, so the row is added rather
     * than matched. Any status other than 200 fails the test here, instead of later as a missing
     * row.
     */
    private fun insert(table: String, json: String) {
        val c = URL("${server.baseUrl}/?table=$table&token=YOUR_API_TOKEN").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test
    fun paidItemStaysPendingUntilApprovedThenDownloads() {
        login()
        device.tap("Buy Now")
        assertTrue(device.waitFor("Buy PDF Viewer Pro"))
        val screen = device.screen()
        // Grouped Bank, Wallet, Crypto; sorted by SortOrder inside a group; inactive methods left out.
        val order = listOf("Bank", "○ Meezan Bank", "Wallet", "○ EasyPaisa", "○ JazzCash", "Crypto", "○ USDT").map { t -> screen.indexOfFirst { it.startsWith(t) } }
        // Each entry is the index of the first screen line that starts with that label. A missing
        // label gives -1, which the next assertion rules out, so equality with the sorted list
        // means the labels appear in this order.
        assertEquals(order.sorted(), order)
        assertTrue(order.all { it >= 0 } && screen.none { it.contains("HBL") })
        assertTrue(screen.contains("Price: $8  •  Rs 2240"))

        device.tap("○ EasyPaisa")
        assertTrue(device.waitFor("Account Number:"))
        device.tap("Upload Payment Slip")
        // The path is relative to the working directory, so the test must run from the folder that
        // holds stubs/files.
        device.pick(File("stubs/files/shot1.png"))
        assertTrue(device.waitFor("Crop Payment Slip"))
        device.tap("✅ Crop & Apply")
        assertTrue(device.waitFor("Payment slip attached ✓"))
        device.tap("Submit Payment")
        assertTrue(device.waitFor("Pending Approval"))
        // single() fails on zero or several rows, so exactly one order must come from one
        // submission.
        val row = server.rows("Purchased_data").single()
        // The amount and currency saved are the rupee figures from the price line, not the dollar
        // price.
        assertEquals(listOf("EXT003", "Pending", "2240", "Rs"), listOf("ItemID", "PaymentStatus", "AmountPaid", "Currency").map { row.get(it).asString })
        // The picked file is a PNG but the stored slip is a JPEG data URI, so the cropped image is
        // sent re-encoded.
        assertTrue(row.get("PaymentSlip").asString.startsWith("data:image/jpeg;base64,"))

        adminUpdate("Purchased_data", "OrderID", row.get("OrderID").asString, """{"PaymentStatus":"Approved"}""")
        // The approval exists only on the server, so the app sees it only after a fresh launch.
        device.restart()
        assertTrue(device.waitFor("Purchased"))
        device.tap("Download Purchased (AIX (.aix))")
        assertTrue(waitUntil { device.files().any { it.name == "PDF_Viewer_Pro.aix" } })
    }

    @Test
    fun dashboardListsPurchasesWithTheirStatesAndDownloads() {
        // The seeded rows cover Approved, Pending and Rejected, one each. The last two have no
        // AmountPaid or Currency, and the dashboard must still list all three.
        insert("Purchased_data", """{"OrderID":"ORD-1","UserEmail":"demo@calbevio.example","ItemID":"EXT003","ItemName":"PDF Viewer Pro","AmountPaid":"2240","Currency":"Rs","PaymentStatus":"Approved"}""")
        insert("Purchased_data", """{"OrderID":"ORD-2","UserEmail":"demo@calbevio.example","ItemID":"SRC002","ItemName":"Quiz App Source","PaymentStatus":"Pending"}""")
        insert("Purchased_data", """{"OrderID":"ORD-3","UserEmail":"demo@calbevio.example","ItemID":"X","ItemName":"Old Thing","PaymentStatus":"Rejected"}""")
        login()
        device.tap("Menu")
        device.tap("My Dashboard")
        // scroll throws when the text never shows, so each of these calls also works as an
        // assertion.
        device.scroll("My Purchases (3)")
        device.scroll("Payment Verification Pending")
        device.scroll("Locked: payment Rejected")
        device.scroll("📥 Download AIX (.aix)")
        device.tap("📥 Download AIX (.aix)")
        // The dashboard's download goes through DownloadManager, which the device stand-in carries out.
        assertTrue(waitUntil { device.files().any { it.name == "PDF_Viewer_Pro.aix" } })
        // Comparing sizes with the source file checks that the whole file was fetched, not just
        // that a file was created.
        assertEquals(File("stubs/files/PDFViewerPro.aix").length(), device.files().first { it.name == "PDF_Viewer_Pro.aix" }.length())
    }

    @Test
    fun builderEmailRegistersAndShowsAsCredentials() {
        login()
        device.scroll("Save")
        // The field is found by its current value, the login email, and typing replaces that value
        // with "builder". The next type call then finds the same field by "builder".
        device.type("demo@calbevio.example", "builder")
        device.tap("Save")
        assertTrue(waitToast("Enter a valid email"))
        device.type("builder", "builder@example.com")
        device.tap("Save")
        assertTrue(device.waitFor("✅ Registered Credentials:"))
        // single() also shows that the rejected "builder" attempt stored nothing.
        assertEquals("builder@example.com", server.rows("Free_Paid_Register").single().get("Email").asString)
        device.tap("Copy email")
        assertEquals("builder@example.com", device.clipboard())
        device.tap("Copy ID")
        assertEquals("EXT001", device.clipboard())
    }
}
