/*
 * Provides the login, sign-up and password-reset dialog, with Google sign-in. One AuthMode value
 * picks the title, fields, main action and secondary buttons, and switching modes keeps the typed
 * email and password. Every view-model call reports through onResult, which clears busy, shows the
 * message inline and as a toast, and closes the dialog on success outside reset mode. The Google
 * account chooser is composed only while it is requested, and its result goes to googleLogin.
 */
package com.calbevio.store.ui.modals

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calbevio.store.stubs.GoogleAccountChooser
import com.calbevio.store.viewmodel.StoreViewModel

/**
 * The three forms the dialog can show; each decides the title, fields and actions.
 */
private enum class AuthMode { LOGIN, SIGNUP, RESET }

/** Log in, sign up, Google sign-in and the forgotten-password reset by a one-time code. */
@Composable
fun AuthDialog(viewModel: StoreViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var choosingGoogleAccount by remember { mutableStateOf(false) }

    // Reads mode when it is called, not when it is created, so a successful reset keeps the dialog
    // open while the reset callback moves to LOGIN.
    val onResult: (Boolean, String) -> Unit = { success, text ->
        busy = false
        message = text
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        if (success && mode != AuthMode.RESET) onDismiss()
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    when (mode) {
                        AuthMode.LOGIN -> "Login"
                        AuthMode.SIGNUP -> "Create Account"
                        AuthMode.RESET -> "Reset Password"
                    },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // The name field exists only in sign-up; reset mode reuses password as the new
                // password.
                if (mode == AuthMode.SIGNUP) Field("Name", name) { name = it }
                Field("Email", email) { email = it }
                if (mode == AuthMode.RESET) {
                    Field("Verification code", otp) { otp = it }
                    Field("New password", password, secret = true) { password = it }
                } else {
                    Field("Password", password, secret = true) { password = it }
                }
                message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
                // busy disables the button until onResult runs. Blank email or password keeps it
                // disabled; the code field is not checked here.
                Button(
                    onClick = {
                        busy = true
                        when (mode) {
                            // The third argument is true for login and false for sign-up; login
                            // sends no name.
                            AuthMode.LOGIN -> viewModel.authenticate(email, null, true, password, context, onResult)
                            // The name is trimmed, and an empty result is sent as null.
                            AuthMode.SIGNUP -> viewModel.authenticate(email, name.trim().ifEmpty { null }, false, password, context, onResult)
                            // After a successful reset, the form switches to LOGIN with the new
                            // password still in the password field.
                            AuthMode.RESET -> viewModel.resetPassword(email, otp, password) { success, text ->
                                onResult(success, text)
                                if (success) mode = AuthMode.LOGIN
                            }
                        }
                    },
                    enabled = !busy && email.isNotBlank() && password.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                ) {
                    Text(
                        when (mode) {
                            AuthMode.LOGIN -> "Login"
                            AuthMode.SIGNUP -> "Sign Up"
                            AuthMode.RESET -> "Reset Password"
                        },
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Reset mode offers Send Code, which needs only an email; the other modes offer
                // Google sign-in instead.
                if (mode == AuthMode.RESET) {
                    OutlinedButton(
                        onClick = { busy = true; viewModel.requestPasswordReset(email, onResult) },
                        enabled = !busy && email.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Send Code") }
                } else {
                    OutlinedButton(onClick = { choosingGoogleAccount = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Continue with Google", color = MaterialTheme.colorScheme.onSurface)
                    }
                }
                // From LOGIN this goes to SIGNUP, and from SIGNUP or RESET it goes back to LOGIN,
                // clearing any message.
                TextButton(onClick = { message = null; mode = if (mode == AuthMode.LOGIN) AuthMode.SIGNUP else AuthMode.LOGIN }) {
                    Text(if (mode == AuthMode.LOGIN) "No account? Sign up" else "Have an account? Login", color = Color(0xFF10B981))
                }
                // The reset entry is offered only from the login form.
                if (mode == AuthMode.LOGIN) {
                    TextButton(onClick = { message = null; mode = AuthMode.RESET }) { Text("Forgot password?", color = Color(0xFF3B82F6)) }
                }
            }
        }
    }

    // The chooser is composed only while requested, and its callback removes it. A null credential
    // ends there without a login call; a null display name is sent as an empty string.
    if (choosingGoogleAccount) {
        GoogleAccountChooser { credential, displayName ->
            choosingGoogleAccount = false
            if (credential != null) {
                busy = true
                viewModel.googleLogin(credential, displayName.orEmpty(), context, onResult)
            }
        }
    }
}

/**
 * A single-line, full-width text field; with secret set, the input is masked.
 */
@Composable
internal fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
