/*
 * Checks the purchase-side models and loading. It covers how PaymentMethodItem picks its category
 * and title, and the order PaymentMethodSortOrderComparator gives. It also covers PurchaseRecord's
 * kind and download options, and loadUserPurchases against a FakeServer. That last test runs once
 * with a bare array and once with an object under "results". Both shapes must fill the same
 * purchases map, purchase list and registered emails.
 */
package com.calbevio.store

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.models.PaymentMethodItem
import com.calbevio.store.models.PurchaseRecord
import com.calbevio.store.viewmodel.PaymentMethodSortOrderComparator
import com.calbevio.store.viewmodel.StoreViewModel
import com.calbevio.store.viewmodel.loadUserPurchases
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {

    @Test
    fun paymentMethodsAreGroupedAndTitledByTheirFields() {
        // The name USDT puts this method in Crypto even though methodType says Bank.
        assertEquals("Crypto", PaymentMethodItem(methodType = "Bank", methodName = "USDT").getCategory())
        assertEquals("Wallet", PaymentMethodItem(methodName = "JazzCash").getCategory())
        // An IBAN makes a method a Bank; a name alone, as with Cash, falls back to Wallet.
        assertEquals("Bank", PaymentMethodItem(methodName = "Savings", iban = "PK00").getCategory())
        assertEquals("Wallet", PaymentMethodItem(methodName = "Cash").getCategory())
        // Type and name are joined as "type (name)"; when the name already ends in the type, the
        // name alone is shown, and a Mobile Wallet shows just Wallet.
        assertEquals("Savings (Meezan)", PaymentMethodItem(methodType = "Savings", methodName = "Meezan").getDisplayTitle())
        assertEquals("Meezan Bank", PaymentMethodItem(methodType = "Bank", methodName = "Meezan Bank").getDisplayTitle())
        assertEquals("Wallet", PaymentMethodItem(methodType = "Wallet", methodName = "Mobile Wallet").getDisplayTitle())
        val sorted = listOf(PaymentMethodItem(id = "a", sortOrder = 3), PaymentMethodItem(id = "b", sortOrder = null), PaymentMethodItem(id = "c", sortOrder = 0))
            .sortedWith(PaymentMethodSortOrderComparator())
        // sortOrder 0 comes first, and null sorts between 0 and 3.
        assertEquals(listOf("c", "b", "a"), sorted.map { it.id })
    }

    @Test
    fun purchaseRecordsKnowTheirKindAndOptions() {
        // A null category counts as aix, while AndroidStudio does not, nor an Extension named
        // Login Template.
        assertTrue(PurchaseRecord(category = null).isAix)
        assertFalse(PurchaseRecord(category = "AndroidStudio").isAix)
        assertFalse(PurchaseRecord(category = "Extension", itemName = "Login Template").isAix)
        val given = PurchaseRecord(downloadOptions = ExtensionItem(aixUrl = "https://x/a.aix").allDownloadOptions + ExtensionItem(buyUrl = "https://x/b.zip").allDownloadOptions)
        // Given options are used unchanged, in the order given.
        assertEquals(listOf(".aix", ".zip"), given.getAllDownloadOptions().map { it.ext })
        // Without given options they come from the record's links.
        assertEquals(listOf(".aia", ".zip"), PurchaseRecord(buyUrl = "https://x/s.zip", aiaUrl = "https://x/s.aia").getAllDownloadOptions().map { it.ext })
    }

    @Test
    fun userPurchasesLoadFromEitherResponseShape() {
        val port = System.getenv("STORE_SERVER")!!.substringAfterLast(':').toInt()
        val row = """{"OrderID":"O1","ItemID":"EXT9","ItemName":"Gadget","PaymentStatus":"Approved","Aix URL":"https://x/g.aix"}"""
        val model = StoreViewModel(ApplicationProvider.getApplicationContext<Application>())
        for (body in listOf("[$row]", """{"results":[$row]}""")) {
            val server = FakeServer(port) { path, _ ->
                200 to if (path.contains("Free_Paid_Register")) """[{"ItemID":"EXT9","Email":"b@x.example"}]""" else body
            }
            runBlocking { model.loadUserPurchases("me@x.example") }
            server.stop()
            // Each purchase status is keyed by both the item id and the item name.
            assertEquals("Approved", model.purchases.value["EXT9"])
            assertEquals("Approved", model.purchases.value["Gadget"])
            // The record's Aix URL column becomes its only download option.
            assertEquals(listOf(".aix"), model.userPurchasesList.value.single().getAllDownloadOptions().map { it.ext })
            // Registered emails are keyed by item id from the Free_Paid_Register rows.
            assertEquals("b@x.example", model.registeredEmails.value["EXT9"])
        }
    }
}
