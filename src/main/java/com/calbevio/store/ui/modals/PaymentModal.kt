/*
 * Runs the purchase dialog for one item. It asks the view model for payment methods once and lists
 * them under three fixed headings. It keeps the chosen method, the cropped slip URI and a
 * submitting flag in local state. A slip comes from rememberCroppedImagePicker, which hands back
 * only a finished crop. Submit needs both a method and a slip, derives the amount and currency
 * from the shown price, and calls submitPayment. Its callback clears the flag, shows the returned
 * text as a toast and closes the dialog only on success.
 */
package com.calbevio.store.ui.modals

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.LaunchedEffect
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
import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.models.PaymentMethodItem
import com.calbevio.store.viewmodel.StoreViewModel

/**
 * Manual payment for a paid item: the store's methods grouped as Bank, Wallet and Crypto, the chosen
 * method's account details, a payment slip picked and cropped, then submit (the purchase stays
 * Pending until the store approves it).
 */
@Composable
fun PaymentModal(viewModel: StoreViewModel, item: ExtensionItem, onDismiss: () -> Unit) {
    // Captured for the toast and passed to submitPayment together with the slip URI.
    val context = LocalContext.current
    // Collected as state, so the list recomposes whenever the view model publishes methods; until
    // then the list is empty.
    val methods by viewModel.paymentMethods.collectAsState()
    // These three values live only while the dialog is composed, so reopening it starts with no
    // method, no slip and nothing submitting.
    var selected by remember { mutableStateOf<PaymentMethodItem?>(null) }
    var slip by remember { mutableStateOf<Uri?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // Opens the picker and then a rectangular cropper; only a finished crop sets slip, and backing
    // out leaves it as it was.
    val pickSlip = rememberCroppedImagePicker(isCircle = false) { slip = it }
    // Keyed on Unit, so the fetch runs once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.fetchPaymentMethods() }

    // The price as the card shows it: the discounted one when an offer applies.
    val priceUsd = item.cachedDiscountedPriceUsd ?: item.origUsdDisplay
    // priceRs may be null; then the price line has no rupee part and submit charges in USD
    // instead.
    val priceRs = item.cachedDiscountedPriceRs ?: item.origRsDisplay
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // Turning off the platform width lets the column below fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Buy ${item.title ?: "Extension"}", color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close payment", tint = MaterialTheme.colorScheme.onSurface) }
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    // With priceUsd "$5" and priceRs "Rs 1400" this reads "Price: $5  •  Rs 1400";
                    // with no rupee price only the dollar part shows.
                    Text("Price: $priceUsd" + (priceRs?.let { "  •  $it" } ?: ""), color = Color(0xFF10B981), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // The list is empty both before the fetch completes and when the store returns no
                // methods, and in either case this line shows.
                if (methods.isEmpty()) {
                    item { Text("Loading payment methods…", color = muted, fontSize = 13.sp) }
                }
                // The headings come in this fixed order, and a method whose getCategory() returns
                // any other value is not listed.
                listOf("Bank", "Wallet", "Crypto").forEach { category ->
                    val group = methods.filter { it.getCategory() == category }
                    // Categories with no methods get no heading at all.
                    if (group.isEmpty()) return@forEach
                    item { Text(category, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                    group.forEach { method ->
                        item {
                            // Equality with the chosen method decides which row shows the filled
                            // marker and green border; tapping another row replaces the choice.
                            val isSelected = selected == method
                            Text(
                                (if (isSelected) "◉ " else "○ ") + method.getDisplayTitle(),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(MaterialTheme.colorScheme.surface)
                                    .border(1.dp, if (isSelected) Color(0xFF10B981) else MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
                                    .clickable { selected = method }
                                    .padding(12.dp)
                            )
                        }
                    }
                }
                // The details card appears only once a method is chosen, below all the method
                // lists.
                selected?.let { method ->
                    item {
                        // An alpha of 0x1A is 26 of 255, about 10%, so this is a faint tint of the
                        // green used for the price.
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0x1A10B981)).padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // For Crypto the account number is labelled Wallet Address. Pairs
                            // whose value is null or blank are dropped, so a method without an
                            // IBAN shows no IBAN line.
                            listOf(
                                "Account Title" to method.accountTitle,
                                if (method.getCategory() == "Crypto") "Wallet Address" to method.accountNumber else "Account Number" to method.accountNumber,
                                "Bank" to method.bankName,
                                "IBAN" to method.iban,
                                "Network" to method.network
                            ).filter { !it.second.isNullOrBlank() }.forEach { (label, value) ->
                                Text("$label: $value", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                            }
                            // Instructions show in muted text only when they are present and not
                            // blank.
                            method.instructions?.takeIf { it.isNotBlank() }?.let { Text(it, color = muted, fontSize = 12.sp) }
                        }
                    }
                }
                item {
                    // The label switches once a crop has been accepted.
                    OutlinedButton(onClick = pickSlip, modifier = Modifier.fillMaxWidth()) {
                        Text(if (slip == null) "Upload Payment Slip" else "Payment slip attached ✓", color = MaterialTheme.colorScheme.onSurface)
                    }
                }
                item {
                    // The handler checks method and slip again, although the button is disabled
                    // without them. It then sets submitting, which keeps the button disabled until
                    // the callback runs. The rupee price wins when there is one: "Rs 1400" becomes
                    // "1400" with "Rs", otherwise "$5" becomes "5" with "USD". Only the prefix is
                    // removed, so any other characters stay.
                    Button(
                        onClick = {
                            val method = selected ?: return@Button
                            val slipUri = slip ?: return@Button
                            submitting = true
                            val (amount, currency) = if (priceRs != null) priceRs.removePrefix("Rs").trim() to "Rs" else priceUsd.removePrefix("$").trim() to "USD"
                            viewModel.submitPayment(item, method, amount, currency, slipUri, context) { ok, text ->
                                submitting = false
                                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                                // On failure the dialog stays open with the method and slip kept,
                                // so the user can submit again.
                                if (ok) onDismiss()
                            }
                        },
                        enabled = selected != null && slip != null && !submitting,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                    ) { Text(if (submitting) "Submitting…" else "Submit Payment", color = Color.White, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
