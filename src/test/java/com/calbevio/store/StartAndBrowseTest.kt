package com.calbevio.store

import com.calbevio.store.stubs.Device
import com.calbevio.store.stubs.StoreServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndBrowseTest {
    private lateinit var server: StoreServer
    private lateinit var device: Device

    @Before
    fun setUp() {
        server = StoreServer(File("stubs/data"), File("stubs/files")).start(System.getenv("STORE_SERVER")!!.substringAfterLast(':').toInt())
        device = Device().launch()
    }

    @After
    fun tearDown() {
        device.close()
        server.stop()
    }

    @Test
    fun startShowsTheServersCatalog() {
        assertTrue(device.waitFor("PDF Viewer Pro"))
        println(device.screen())
    }
}
