package com.calbevio.store.ui.modals

/** Key function that yields no key for any item. */
internal object DefaultItemKey : (Any?) -> Void? {
    /**
     * Void? admits only null, so no item ever gets a key.
     */
    override fun invoke(item: Any?): Void? = null
}
