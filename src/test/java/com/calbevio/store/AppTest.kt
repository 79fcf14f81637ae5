package com.calbevio.store

import com.calbevio.store.stubs.Device
import com.calbevio.store.stubs.StoreServer
import com.calbevio.store.viewmodel.StoreViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before

/** Each test: a fresh store server stand-in where STORE_SERVER points, and MainActivity on the device stand-in. */
abstract class AppTest {
    lateinit var server: StoreServer
    lateinit var device: Device
    val port = System.getenv("STORE_SERVER")!!.substringAfterLast(':').toInt()

    @Before
    fun startApp() {
        server = StoreServer(File("stubs/data"), File("stubs/files")).start(port)
        device = Device().launch()
        // The server's catalog (five extensions), not the bundled one.
        assertTrue(device.waitFor("🧩 Extensions (5)"))
    }

    @After
    fun stopApp() {
        device.close()
        server.stop()
    }

    val viewModel: StoreViewModel get() = androidx.lifecycle.ViewModelProvider(device.activity)[StoreViewModel::class.java]

    /** Logs in through the drawer's Login / Sign Up, or through a login dialog already open. */
    fun login(email: String = "demo@calbevio.example", password: String = "demo123", fromMenu: Boolean = true) {
        if (fromMenu) {
            device.tap("Menu")
            device.tap("Login / Sign Up")
        }
        device.type("Email", email)
        device.type("Password", password)
        device.tap("Login")
        assertTrue("logged in", waitUntil { viewModel.isLoggedIn.value })
    }

    /** The test's own admin call to the server stand-in, e.g. approving a payment. */
    fun adminUpdate(table: String, col: String, value: String, json: String) {
        val c = URL("${server.baseUrl}/?table=$table&col=$col&val=$value&token=YOUR_API_TOKEN").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        assertTrue(c.responseCode in 200..299)
    }

    /** Toasts shown so far in this test. */
    val toasts = mutableListOf<String>()

    fun waitToast(text: String) = waitUntil { toasts += device.toasts(); toasts.any { it.contains(text) } }

    fun waitUntil(seconds: Int = 15, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) device.idle(100)
        return condition()
    }
}
