/*
 * Drives account flows end to end through the app's UI under Robolectric. Each test taps and types
 * through the inherited device helper, then checks both the view model's login state and the
 * Login_User rows the store server holds. The flows covered are sign-up, password login, Google
 * sign-in, password reset and profile edits. The reset and password-change flows read the
 * six-digit code from a toast, so waitToast must first collect a toast starting with "OTP
 * generated" before otpFromToast is called.
 */
package com.calbevio.store

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest : AppTest() {

    /**
     * Finds the Login_User row whose email matches exactly, or null if there is none; callers that
     * add !! fail the test when the account was never written.
     */
    private fun user(email: String) = server.rows("Login_User").firstOrNull { it.get("email").asString == email }

    /**
     * Takes the last collected toast starting with "OTP generated" and pulls the six digits after
     * "Verification Code: "; it throws if no such toast or no match exists.
     */
    private fun otpFromToast() = Regex("Verification Code: (\\d{6})").find(toasts.last { it.startsWith("OTP generated") })!!.groupValues[1]

    @Test
    fun signUpLogOutLogInAndStayLoggedIn() {
        device.tap("Menu")
        device.tap("Login / Sign Up")
        device.tap("No account? Sign up")
        device.type("Name", "Alice Tester")
        device.type("Email", "alice@example.com")
        device.type("Password", "secret1")
        device.tap("Sign Up")
        // Sign-up leaves the user logged in, with no separate login step.
        assertTrue(waitUntil { viewModel.isLoggedIn.value })
        assertEquals("Alice Tester", user("alice@example.com")!!.get("name").asString)

        device.tap("Menu")
        device.tap("Logout")
        // Checked without waiting: logout is expected to have taken effect by the time the tap
        // returns.
        assertFalse(viewModel.isLoggedIn.value)
        // Logging back in with the same password shows that sign-up stored the credentials on the
        // server.
        login("alice@example.com", "secret1")
    }

    @Test
    fun logInStaysAcrossRestartsAndAWrongPasswordShowsTheServersError() {
        device.tap("Menu")
        device.tap("Login / Sign Up")
        device.type("Email", "demo@calbevio.example")
        device.type("Password", "nope")
        device.tap("Login")
        // The server's own error text appears and the dialog stays open, so the retry only retypes
        // the password.
        assertTrue(device.waitFor("Invalid email or password"))
        device.type("Password", "demo123")
        device.tap("Login")
        assertTrue(waitUntil { viewModel.isLoggedIn.value })
        // After a restart the login state must already be restored, and the drawer must show the
        // stored account name.
        device.restart()
        assertTrue(viewModel.isLoggedIn.value)
        device.tap("Menu")
        assertTrue(device.waitFor("Demo User"))
    }

    @Test
    fun googleSignInLogsInAsTheTypedAccount() {
        device.tap("Menu")
        device.tap("Login / Sign Up")
        device.tap("Continue with Google")
        device.type("Google account email", "gina@example.com")
        device.type("Account name", "Gina G")
        device.tap("Continue")
        assertTrue(waitUntil { viewModel.isLoggedIn.value })
        assertEquals("gina@example.com", viewModel.userEmail.value)
        assertEquals("Gina G", viewModel.userName.value)
        assertTrue(user("gina@example.com") != null)
    }

    @Test
    fun forgotPasswordResetsWithTheCode() {
        device.tap("Menu")
        device.tap("Login / Sign Up")
        device.tap("Forgot password?")
        device.type("Email", "nobody@example.com")
        device.tap("Send Code")
        assertTrue(device.waitFor("No account found with email: nobody@example.com"))
        device.type("Email", "demo@calbevio.example")
        device.tap("Send Code")
        assertTrue(waitToast("OTP generated!"))
        val otp = otpFromToast()
        assertEquals(otp, user("demo@calbevio.example")!!.get("otp").asString)
        // Picks a code that is certain to differ from the real one: "000000", or "111111" if the
        // OTP happens to be "000000".
        device.type("Verification code", "000000".takeIf { it != otp } ?: "111111")
        device.type("New password", "fresh42")
        device.tap("Reset Password")
        assertTrue(device.waitFor("Invalid OTP"))
        device.type("Verification code", otp)
        device.tap("Reset Password")
        assertTrue(device.waitFor("Password reset successful"))
        // Logs in again through the drawer with the default email and the new password.
        login(password = "fresh42")
    }

    @Test
    fun profileNameCirclePictureAndPasswordChange() {
        login()
        device.tap("Menu")
        device.tap("My Dashboard")
        device.type("Display name", "Demo Renamed")
        device.tap("Change Picture")
        // The picked image goes through the crop dialog before Save Profile sends it.
        device.pick(File("stubs/files/shot1.png"))
        assertTrue(device.waitFor("Crop Profile Picture"))
        device.tap("✅ Crop & Apply")
        assertTrue(device.waitFor("Picture cropped ✓"))
        device.tap("Save Profile")
        assertTrue(waitToast("Profile updated successfully!"))
        val row = user("demo@calbevio.example")!!
        assertEquals("Demo Renamed", row.get("name").asString)
        // The server keeps the cropped picture as a PNG data URI in the profile column.
        assertTrue(row.get("profile").asString.startsWith("data:image/png;base64,"))
        assertTrue(device.has("Profile picture"))

        device.tap("Send Code")
        assertTrue(waitToast("OTP generated!"))
        val otp = otpFromToast()
        // Uses the same certain-wrong code choice as the reset test, so the first attempt must be
        // refused.
        device.type("Verification code", "999999".takeIf { it != otp } ?: "888888")
        device.type("New password", "changed1")
        device.tap("Update Password")
        assertTrue(waitToast("Invalid OTP code. Please check the code."))
        device.type("Verification code", otp)
        device.tap("Update Password")
        assertTrue(waitToast("Password updated successfully!"))
        // The row's password column must hold exactly the new password text.
        assertEquals("changed1", user("demo@calbevio.example")!!.get("password").asString)
    }
}
