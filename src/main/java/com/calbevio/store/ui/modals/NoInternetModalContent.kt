/*
 * Shows a dialog that the user cannot dismiss, which leaves three ways out: open settings, retry
 * or exit. It only draws the screen, and each button calls the lambda it was given.
 */
package com.calbevio.store.ui.modals

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Shown while the store server cannot be reached; it stays until a retry or the network brings it back. */
@Composable
fun NoInternetModal(onOpenSettings: () -> Unit, onRetry: () -> Unit, onExit: () -> Unit) {
    // Back, outside taps and onDismissRequest are all ignored, so the dialog closes only when the
    // caller stops composing it.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Column(
            Modifier.clip(RoundedCornerShape(22.dp)).background(Color(0xFF0F172A)).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("📡", fontSize = 40.sp)
            Text("No Internet Connection", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(
                "The store can't be reached. Check your connection, then retry.",
                color = Color(0xFF94A3B8),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            // The button labels come from NoInternetModalParts; here each button gets only its
            // action, color and width.
            Button(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)), content = NoInternetModalParts.openSettingsLabel)
            Button(onClick = onRetry, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)), content = NoInternetModalParts.retryLabel)
            // The red outline sets exit apart from the two filled buttons.
            OutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, Color(0xFFEF4444)), content = NoInternetModalParts.exitLabel)
        }
    }
}
