package com.calbevio.store.models

import java.util.ArrayList

// Sorting extension for pinned items: pinned ones first by pin number, then the rest in original order
fun List<ExtensionItem>.sortedWithPin(): List<ExtensionItem> {
    val pinned = ArrayList<Pair<Int, ExtensionItem>>()
    val unpinned = ArrayList<ExtensionItem>()
    for (item in this) {
        val pinInt = item.cachedPinNumber
        if (pinInt != null) {
            pinned.add(Pair(pinInt, item))
            continue
        }
        unpinned.add(item)
    }
    if (pinned.size > 1) {
        // Stable sort, so items with equal pin numbers keep their original order.
        pinned.sortWith(compareBy { it.first })
    }
    // E.g. [C, B pin 2, A pin 1] gives [A, B, C].
    return pinned.map { it.second } + unpinned
}
