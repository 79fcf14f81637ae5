// Google sign-in stand-in: sign-in services are not rebuilt here, so this takes the place of Google's
// account chooser. A person types the account (email and name); it hands the app a credential shaped
// like a Google ID token (header.payload.signature, payload base64url JSON with email, name and
// picture, unsigned), which the store server stand-in reads for google_login.
package com.calbevio.store.stubs

import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject

/** Asks for a Google account; [onResult] gets its credential and display name, or nulls when cancelled. */
@Composable
fun GoogleAccountChooser(onResult: (credential: String?, displayName: String?) -> Unit) {
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { onResult(null, null) },
        title = { Text("Choose a Google account") },
        text = {
            Column {
                OutlinedTextField(email, { email = it }, label = { Text("Google account email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(name, { name = it }, label = { Text("Account name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(onClick = { onResult(credentialFor(email.trim(), name.trim()), name.trim()) }, enabled = email.contains("@")) { Text("Continue") }
        },
        dismissButton = { TextButton(onClick = { onResult(null, null) }) { Text("Cancel") } }
    )
}

private fun credentialFor(email: String, name: String): String {
    val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), flags)
    return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." +
        part(JSONObject().put("email", email).put("name", name).put("picture", "")) + "."
}
