/*
 * Maps a list index to the content type of the item there.
 */
package com.calbevio.store.ui.modals

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
