/*
 * Feeds JSON straight into parseStoreData and reads the resulting state flows. The bundled
 * initial_data.json asset must yield the pinned item first, one source code, three tags and update
 * version 2.1. Input of the wrong shape must throw without clearing the extensions parsed earlier.
 */
package com.calbevio.store

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.calbevio.store.viewmodel.StoreViewModel
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogParsingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun bundledCatalogParsesPinnedFirst() {
        val model = StoreViewModel(app)
        model.parseStoreData(JsonParser.parseString(app.assets.open("initial_data.json").bufferedReader().readText()))
        // The expected order puts the pinned item ahead of the other one.
        assertEquals(listOf("PDF Viewer Pro", "ColorPicker"), model.extensions.value.map { it.title })
        assertEquals("Login Template", model.sourceCodes.value.single().title)
        assertEquals(3, model.tags.value.size)
        assertEquals("2.1", model.appUpdateInfo.value?.version)
    }

    @Test
    fun brokenCatalogThrowsAndKeepsWhatWasShown() {
        val model = StoreViewModel(app)
        model.parseStoreData(JsonParser.parseString("""{"extensions_data":[{"Title":"Kept"}]}"""))
        // A top-level array cannot be read as the expected object, so parsing throws
        // IllegalStateException.
        val failure = runCatching { model.parseStoreData(JsonParser.parseString("[1, 2]")) }.exceptionOrNull()
        assertEquals(IllegalStateException::class.java, failure?.javaClass)
        // The earlier list survives because the failing parse throws before replacing it.
        assertEquals(listOf("Kept"), model.extensions.value.map { it.title })
    }
}
