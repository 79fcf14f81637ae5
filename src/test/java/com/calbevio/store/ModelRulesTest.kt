/*
 * Unit tests for ExtensionItem's computed properties and for list sorting, with no Android
 * runtime. They cover discount arithmetic and its rounding, what counts as free, the pin order of
 * sortedWithPin, and which links become download options.
 */
package com.calbevio.store

import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.models.sortedWithPin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {

    @Test
    fun discountedPricesRoundAsTheCardShowsThem() {
        // 25% off $20 gives $15, with no decimals when the result is whole; 30 off $9.99 gives
        // $6.99, so the percent sign is optional.
        assertEquals("$15", ExtensionItem(price = "$20", offerDiscount = "25%").discountedPriceUsd)
        assertEquals("$6.99", ExtensionItem(price = "$9.99", offerDiscount = "30").discountedPriceUsd)
        // The Rs price comes from discount, not price: 999 less 15% is 849.15, shown as Rs 849.
        assertEquals("Rs 849", ExtensionItem(price = "$5", discount = "Rs 999", offerDiscount = "15").discountedPriceRs)
        // Offers outside (0, 100] are no offer; text prices give no discounted price.
        assertNull(ExtensionItem(price = "$20", offerDiscount = "150%").discountPercentage)
        // A price that is not a dollar sign followed by a number gives no discounted price.
        assertNull(ExtensionItem(price = "USD 5", offerDiscount = "10").discountedPriceUsd)
    }

    @Test
    fun freeMeansZeroPriceOrAFullOffer() {
        assertTrue(ExtensionItem(price = null).isEffectivelyFree)
        assertTrue(ExtensionItem(price = "Free").isInherentlyFree)
        // An empty price is not free, unlike a null one.
        assertFalse(ExtensionItem(price = "").isEffectivelyFree)
        val gift = ExtensionItem(price = "$10", offerDiscount = "100")
        assertTrue(gift.isEffectivelyFree && gift.is100PercentDiscount)
        assertEquals("$0", gift.discountedPriceUsd)
    }

    @Test
    fun pinnedItemsLeadInPinOrderAndTheRestKeepTheirs() {
        val c = ExtensionItem(title = "C")
        val b = ExtensionItem(title = "B", pin = "2")
        val a = ExtensionItem(title = "A", pin = "1")
        val d = ExtensionItem(title = "D", pin = "1")
        val zero = ExtensionItem(title = "Z", pin = "0")
        // Pin 1 items come first with ties kept in input order (A before D), then pin 2; unpinned
        // C and pin 0 follow in input order.
        assertEquals(listOf("A", "D", "B", "C", "Z"), listOf(c, b, a, d, zero).sortedWithPin().map { it.title })
        // A non-numeric pin counts as no pin.
        assertNull(ExtensionItem(pin = "abc").pinNumber)
    }

    @Test
    fun downloadOptionsKeepTheirOrderAndSkipUnusableLinks() {
        val item = ExtensionItem(aixUrl = "https://x/a.aix", aiaUrl = "http://x/a.aia", buyUrl = "#", apkUrl = "null")
        // Aia comes before Aix whatever the constructor order; "#" and the text "null" are
        // dropped, while a plain http link is kept.
        assertEquals(listOf("Aia URL", "Aix URL"), item.allDownloadOptions.map { it.column })
        assertEquals(listOf(false, true), item.allDownloadOptions.map { it.isAix })
    }
}
