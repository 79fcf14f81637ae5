/*
 * Orders payment method items ascending by sortOrder, counting a missing sortOrder as 1 so it ties
 * with an explicit 1.
 */
package com.calbevio.store.viewmodel

import com.calbevio.store.models.PaymentMethodItem

class PaymentMethodSortOrderComparator : Comparator<PaymentMethodItem> {
    override fun compare(first: PaymentMethodItem, second: PaymentMethodItem): Int {
        val so1 = first.sortOrder ?: 1
        val so2 = second.sortOrder ?: 1
        return compareValues(so1, so2)
    }
}
