/*
 * Checks the view model's authentication callbacks directly, without the UI. For each case, serve
 * restarts a FakeServer on the STORE_SERVER port with a canned status and body. The test then
 * calls authenticate, googleLogin or resetPassword and waits for the callback while idling
 * Robolectric's main looper. The expected pairs show how the success flag and message are derived
 * from each reply. They also show how a reset finds the code on the account's own row only.
 */
package com.calbevio.store

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calbevio.store.viewmodel.StoreViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val model = StoreViewModel(app)
    private val port = System.getenv("STORE_SERVER")!!.substringAfterLast(':').toInt()
    /**
     * Only one FakeServer holds the port at a time; serve stops the previous one before binding
     * the next.
     */
    private var server: FakeServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    private fun serve(status: Int, body: String) {
        server?.stop()
        server = FakeServer(port) { _, _ -> status to body }
    }

    /**
     * Turns a callback-style call into a returned pair. It polls every 10 ms for up to 10 seconds,
     * idling the main looper so callbacks dispatched there can run. If no callback arrives, the
     * final !! fails the test.
     */
    private fun await(call: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        call { ok, text -> result = ok to text }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    private fun auth(isLogin: Boolean = true) = await { model.authenticate("a@b.example", "Ann", isLogin, "pw", app, it) }

    @Test
    fun manualAuthReportsSuccessTheServersErrorOrTheHttpError() {
        serve(200, """{"status":"success","email":"a@b.example","profile":null,"message":"Welcome back"}""")
        // The reply's message is passed through on success, and the name given to authenticate
        // becomes userName.
        assertEquals(true to "Welcome back", auth())
        assertEquals("Ann", model.userName.value)
        serve(200, """{"status":"success"}""")
        // Without a message, the success text falls back to "Success".
        assertEquals(true to "Success", auth())
        serve(200, """{"status":"fail","error":"Account locked"}""")
        assertEquals(false to "Account locked", auth())
        serve(409, """{"error":"An account with this email already exists"}""")
        // A non-2xx status still yields the error text from the body.
        assertEquals(false to "An account with this email already exists", auth(isLogin = false))
        serve(200, "[]")
        // A JSON array where an object is expected is reported as an invalid response.
        assertEquals(false to "Invalid response from server", auth())
    }

    @Test
    fun googleLoginFallsBackToTheGivenNameAndThePicture() {
        serve(200, """{"status":"success","email":"g@b.example","picture":"https://p.example/g.png"}""")
        // With no name in the reply, the given name is used; with no profile, the picture becomes
        // userProfile.
        assertEquals(true to "Logged in as g@b.example", await { model.googleLogin("token", "Fallback Name", app, it) })
        assertEquals("Fallback Name", model.userName.value)
        assertEquals("https://p.example/g.png", model.userProfile.value)
        serve(200, """{"status":"success","email":"g@b.example","name":"Gee","profile":"https://p.example/own.png","picture":"https://p.example/g.png"}""")
        await { model.googleLogin("token", "Fallback Name", app, it) }
        // A name and profile in the reply win over the fallback name and the picture.
        assertEquals("Gee" to "https://p.example/own.png", model.userName.value to model.userProfile.value)
        serve(200, """{"status":"error"}""")
        assertEquals(false to "Google login failed", await { model.googleLogin("token", "x", app, it) })
    }

    @Test
    fun resetMatchesTheCodeOnTheAccountsRowOnly() {
        // Rows are positional arrays with the email in the third slot and the code in the fifth;
        // the second row has no code, and 123456 sits on another email's row.
        val rows = """[["1","A","other@b.example","pw","123456"],["2","B","Me@B.example","pw"],["3","C","me@b.example","pw","654321"]]"""
        serve(200, rows)
        // The code 123456 belongs to a different account's row, so it is rejected for this email.
        assertEquals(false to "Invalid OTP", await { model.resetPassword("me@b.example", "123456", "new", it) })
        // The email matches regardless of case and the code is trimmed; a row of that email
        // holding 654321 makes the reset succeed.
        assertEquals(true to "Password reset successful", await { model.resetPassword("ME@b.example", " 654321 ", "new", it) })
        serve(200, """{"value":$rows}""")
        // Rows wrapped in an object under "value" are read the same way as a bare array.
        assertEquals(true to "Password reset successful", await { model.resetPassword("me@b.example", "654321", "new", it) })
        // Only the account's row is asked for, and a refused update is no success.
        val asked = mutableListOf<String>()
        server?.stop()
        // Requests with an empty body are the lookup and get the rows; any request with a body,
        // the update, gets HTTP 500.
        server = FakeServer(port) { path, body -> asked += path; if (body.isEmpty()) 200 to rows else 500 to "{}" }
        assertEquals(false to "Server returned HTTP 500", await { model.resetPassword("me@b.example", "654321", "new", it) })
        // The lookup filters on the URL-encoded email rather than fetching the whole table.
        assertTrue(asked.first().contains("col=email&val=me%40b.example"))
    }
}
