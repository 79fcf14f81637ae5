/*
 * Builds the user dashboard dialog, plus an image-picking helper that the payment dialog also
 * uses. The helper chains the system content picker into ImageCropperModal and reports only a
 * finished crop. The dashboard reads email, name, picture, purchases and registered emails from
 * StoreViewModel flows and keeps unsaved edits and password-reset fields in local state. Each
 * action goes to the view model with a callback that shows its message as a toast. Purchases are
 * laid out as lazy items built by PurchasedItemContent.
 */
package com.calbevio.store.ui.modals

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calbevio.store.viewmodel.StoreViewModel

/** Picks an image and crops it with ImageCropperModal; the returned function opens the picker. */
@Composable
internal fun rememberCroppedImagePicker(isCircle: Boolean, onCropped: (Uri) -> Unit): () -> Unit {
    // Holds the URI the picker returned; while it is non-null the cropper is composed.
    var picked by remember { mutableStateOf<Uri?>(null) }
    // GetContent returns null when the user backs out of the picker, and then nothing opens.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> picked = uri }
    // Success and dismiss both clear picked, which removes the cropper. Only success forwards the
    // cropped URI; the callback's first argument is ignored.
    picked?.let { uri ->
        ImageCropperModal(uri, isCircle, onCropSuccess = { _, cropped -> picked = null; onCropped(cropped) }, onDismiss = { picked = null })
    }
    // Calling this opens the picker for any image type; callers keep the function and invoke it
    // from a button.
    return { launcher.launch("image/*") }
}

/** The user's dashboard: profile (name, picture, password) and purchases with their downloads. */
@Composable
fun UserDashboardModal(
    viewModel: StoreViewModel,
    onDownloadItem: (title: String, isAix: Boolean, licenseKey: String?, downloadUrl: String?, explicitExt: String?) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val email by viewModel.userEmail.collectAsState()
    val name by viewModel.userName.collectAsState()
    val profile by viewModel.userProfile.collectAsState()
    val purchases by viewModel.userPurchasesList.collectAsState()
    // Kept as the State object rather than a delegated value, and passed on that way to
    // PurchasedItemContent.
    val registeredEmails = viewModel.registeredEmails.collectAsState()
    // Keyed on name, so when the view model publishes a new name the field resets to it and drops
    // unsaved text; a null name gives an empty field.
    var newName by remember(name) { mutableStateOf(name.orEmpty()) }
    var newPicture by remember { mutableStateOf<Uri?>(null) }
    var otp by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Callbacks report (ok, text); this ignores ok and shows the text in both cases.
    val toast: (Boolean, String) -> Unit = { _, text -> Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    // Uses a circular crop, and the result waits in newPicture until Save Profile is pressed.
    val pickPicture = rememberCroppedImagePicker(isCircle = true) { newPicture = it }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("My Dashboard", color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close dashboard", tint = MaterialTheme.colorScheme.onSurface) }
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Section {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            ProfileAvatar(profile, name, 56.dp)
                            Column {
                                Text(name.orEmpty(), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                Text(email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                        Field("Display name", newName) { newName = it }
                        OutlinedButton(onClick = pickPicture, modifier = Modifier.fillMaxWidth()) {
                            Text(if (newPicture == null) "Change Picture" else "Picture cropped ✓", color = MaterialTheme.colorScheme.onSurface)
                        }
                        // Sends the name and the picture, which is null when unchanged. Success
                        // clears newPicture, so the button text returns to "Change Picture". The
                        // button is disabled while the name is blank.
                        Button(
                            onClick = { viewModel.updateProfile(newName, newPicture, context) { ok, text -> if (ok) newPicture = null; toast(ok, text) } },
                            enabled = newName.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                        ) { Text("Save Profile", color = Color.White) }
                    }
                }
                item {
                    Section {
                        Text("Change Password", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // A null email is sent as empty text; the code this requests is what
                        // Update Password needs.
                        OutlinedButton(onClick = { viewModel.requestPasswordReset(email.orEmpty(), toast) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Send Code", color = MaterialTheme.colorScheme.onSurface)
                        }
                        Field("Verification code", otp) { otp = it }
                        Field("New password", newPassword, secret = true) { newPassword = it }
                        // Both fields are required, and they are cleared only on success, so a
                        // mistyped code can be corrected and sent again.
                        Button(
                            onClick = { viewModel.changePassword(otp, newPassword) { ok, text -> if (ok) { otp = ""; newPassword = "" }; toast(ok, text) } },
                            enabled = otp.isNotBlank() && newPassword.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6))
                        ) { Text("Update Password", color = Color.White) }
                    }
                }
                item {
                    // Shows the count, for example "My Purchases (3)".
                    Text("My Purchases (${purchases.size})", color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                if (purchases.isEmpty()) {
                    item { Text("No purchases yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                }
                // Built from the purchases, the download callback and the email state each time
                // the list content runs. items then calls it once per index and passes the item
                // scope as this.
                val content = PurchasedItemContent(purchases, onDownloadItem, registeredEmails)
                items(count = purchases.size, contentType = ItemContentTypeLookup(DefaultContentType, purchases)) { index -> content(this, index) }
            }
        }
    }
}

@Composable
private fun Section(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) { content() }
}
