/*
 * Maps a list index to its item's key; out-of-range indexes throw.
 */
package com.calbevio.store.ui.screens

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
