package com.calbevio.store.ui.modals

/** Content-type function that gives every item the same, null, content type. */
internal object DefaultContentType : (Any?) -> Void? {
    /**
     * Void? admits only null, so no item ever gets a type of its own.
     */
    override fun invoke(item: Any?): Void? = null
}
