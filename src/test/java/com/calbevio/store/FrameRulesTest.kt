/*
 * Tests two view-model pieces without the UI: downloadUpdateApk against a FakeServer, and
 * NetworkLostCheck with capabilities set through Robolectric's ConnectivityManager shadow. The
 * update helper collects the callback by idling the main looper for up to 10 seconds. The checks
 * then read the saved file, the started installer intent and the status flows. The network test
 * shows offline being set when the server cannot be reached, and when the active network reports
 * no transport.
 */
package com.calbevio.store

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calbevio.store.models.AppUpdateInfo
import com.calbevio.store.viewmodel.NetworkLostCheck
import com.calbevio.store.viewmodel.StoreViewModel
import com.calbevio.store.viewmodel.downloadUpdateApk
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class FrameRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val model = StoreViewModel(app)
    private val port = System.getenv("STORE_SERVER")!!.substringAfterLast(':').toInt()
    private val base = "http://127.0.0.1:$port"
    private var server: FakeServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * Requests version 9.0, so a successful download is saved as CalbeVioStore_v9.0.apk in the
     * app's external Download folder.
     */
    private fun update(url: String): Pair<Boolean, String?> {
        var result: Pair<Boolean, String?>? = null
        model.downloadUpdateApk(url, app, AppUpdateInfo(version = "9.0")) { ok, error -> result = ok to error }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun updateApkFollowsARedirectOrReportsTheServerCode() {
        // /old.apk answers 302 with Location set from the body, /new.apk serves the bytes, and any
        // other path gets 500.
        server = FakeServer(port) { path, _ -> if (path == "/old.apk") 302 to "$base/new.apk" else if (path == "/new.apk") 200 to "APK BYTES" else 500 to "" }
        assertEquals(true to null, update("$base/old.apk"))
        assertEquals("APK BYTES", File(app.getExternalFilesDir("Download"), "CalbeVioStore_v9.0.apk").readText())
        // The finished download starts an activity with the APK mime type, which is the installer.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        assertEquals(false to "Server returned code 500", update("$base/broken.apk"))
        // On failure, the status text carries the code and the downloading flag is cleared.
        assertEquals("Download failed: Server code 500", model.updateDownloadStatus.value)
        assertFalse(model.isDownloadingUpdate.value)
    }

    @Test
    fun networkLossIsOfflineWithoutTransportOrWithoutTheServer() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Gives the active network a Wi-Fi transport, so only the server's reachability decides
        // the result.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        server = FakeServer(port) { _, _ -> 200 to "{}" }
        runBlocking { NetworkLostCheck(app, model).execute() }
        assertFalse(model.isOffline.value)
        // The transport is unchanged but the server is gone, so the check must report offline.
        server?.stop()
        runBlocking { NetworkLostCheck(app, model).execute() }
        assertTrue(model.isOffline.value)

        // Resets the flag through the mutable flow so the next check has to set offline again.
        model._isOffline.value = false
        // Replaces the capabilities with ones that list no transport type.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        runBlocking { NetworkLostCheck(app, model).execute() }
        assertTrue(model.isOffline.value)
    }
}
