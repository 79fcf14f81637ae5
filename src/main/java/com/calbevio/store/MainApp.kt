/*
 * Builds the store's main screen: a modal navigation drawer with account, theme, share, update and
 * link entries, a top bar, the catalog, and the dialogs layered over them. Login, theme, profile,
 * update and offline state are collected from StoreViewModel as Compose state, while remembered
 * local flags decide which dialog is shown. The catalog gets several of these flags as shared
 * MutableState, so it can open the auth and payment dialogs itself. Downloads from the catalog and
 * from the dashboard first check storage permission; without it they park their request until the
 * permission result arrives. DrawerEntry draws each drawer row.
 */
package com.calbevio.store

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevio.store.models.ExtensionItem
import com.calbevio.store.ui.modals.AppUpdateDialog
import com.calbevio.store.ui.modals.AuthDialog
import com.calbevio.store.ui.modals.NoInternetModal
import com.calbevio.store.ui.modals.PaymentModal
import com.calbevio.store.ui.modals.ProfileAvatar
import com.calbevio.store.ui.modals.ShareAppModal
import com.calbevio.store.ui.modals.UserDashboardModal
import com.calbevio.store.ui.screens.HomeScreen
import com.calbevio.store.ui.screens.PendingDownloadData
import com.calbevio.store.ui.screens.storageBypassDownload
import com.calbevio.store.ui.screens.storagePermissionDownload
import com.calbevio.store.utils.DownloadDialogStateManager
import com.calbevio.store.utils.DownloadHelper
import com.calbevio.store.viewmodel.StoreViewModel
import kotlinx.coroutines.launch

/**
 * The app's frame: the navigation drawer, the top bar and the catalog, with the dialogs the catalog
 * and the drawer open.
 */
@Composable
fun MainApp(viewModel: StoreViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Kept as a State object as well as read through the delegate below, because HomeScreen takes
    // the State itself.
    val isLoggedInState = viewModel.isLoggedIn.collectAsState()
    val isDarkMode by viewModel.isDarkMode().collectAsState()
    val updateInfo by viewModel.appUpdateInfo.collectAsState()
    val isLoggedIn by isLoggedInState
    val isOffline by viewModel.isOffline.collectAsState()
    val userName by viewModel.userName.collectAsState()
    val userEmail by viewModel.userEmail.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    // These three states go to HomeScreen, so the catalog and this frame both read and write them;
    // a non-null showPaymentModalFor asks for the payment modal below.
    val selectedExtension = remember { mutableStateOf<ExtensionItem?>(null) }
    val showAuthDialog = remember { mutableStateOf(false) }
    val showPaymentModalFor = remember { mutableStateOf<ExtensionItem?>(null) }
    var showDashboard by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showUpdate by remember { mutableStateOf(false) }
    // Set when the update dialog is closed, so the dialog does not reappear on its own; showUpdate
    // can still reopen it.
    var updateDismissed by remember { mutableStateOf(false) }
    // Read only once, since remember keeps the first result. versionName may be null, and it is
    // passed as is to isNewerVersion and the toast.
    val currentVersion = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }

    // A card download waits here while the storage permission is asked (below Android Q only).
    val pendingDownload = remember { mutableStateOf<PendingDownloadData?>(null) }
    // The dashboard's counterpart of pendingDownload; both share the one permission launcher
    // below.
    val pendingDashboardDownload = remember { mutableStateOf<PendingDashboardDownload?>(null) }
    // Both pending slots are read and cleared before the coroutine starts, so a later permission
    // result cannot replay the same request. A card request wins over a dashboard one if both are
    // set. A grant runs the normal download, and a denial still downloads through
    // storageBypassDownload.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = pendingDownload.value
        val dashboardPending = pendingDashboardDownload.value
        pendingDownload.value = null
        pendingDashboardDownload.value = null
        scope.launch {
            when {
                pending != null && granted -> storagePermissionDownload(context, pending)
                pending != null -> storageBypassDownload(context, pending)
                dashboardPending != null && granted -> downloadPendingItem(context, dashboardPending)
                // A denied dashboard download becomes PendingDownloadData: a null url turns into
                // an empty string, and there is no progress callback.
                dashboardPending != null -> storageBypassDownload(
                    context,
                    PendingDownloadData(dashboardPending.title, dashboardPending.isAix, dashboardPending.url.orEmpty(), dashboardPending.explicitExt, null)
                )
            }
        }
    }
    // Remembered per viewModel, so HomeScreen keeps the same lambda across recompositions. With
    // permission the download starts at once; otherwise the request waits in pendingDownload while
    // the permission is asked.
    val triggerDownload: (ExtensionItem, String, Boolean, String, String, ((Int) -> Unit)?) -> Unit =
        remember(viewModel) {
            { item, title, isAix, url, ext, onProgress ->
                if (DownloadHelper.hasStoragePermission(context)) {
                    viewModel.triggerDownload(item, title, isAix, url, ext, onProgress)
                } else {
                    pendingDownload.value = PendingDownloadData(title, isAix, url, ext, onProgress)
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }

    // A dashboard download, through the same permission path as the cards'.
    val downloadPurchased: (String, Boolean, String?, String?, String?) -> Unit = { title, isAix, _, url, ext ->
        if (DownloadHelper.hasStoragePermission(context)) {
            // The third argument is dropped; only title, isAix, url and ext reach the view model.
            viewModel.downloadPurchased(title, isAix, url, ext)
        } else {
            pendingDashboardDownload.value = PendingDashboardDownload(title, isAix, url, ext)
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // A null or blank URL does nothing, so the link entries only close the drawer while updateInfo
    // has no URL.
    fun openLink(url: String?) {
        if (!url.isNullOrBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = MaterialTheme.colorScheme.surface) {
                Text(
                    "CalbeVio Store",
                    color = Color(0xFF10B981),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(20.dp)
                )
                // The profile header appears only when logged in; a null name or email shows as
                // empty text.
                if (isLoggedIn) {
                    Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        ProfileAvatar(userProfile, userName, 44.dp)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(userName.orEmpty(), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                            Text(userEmail.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                // Clears the extension selection shared with HomeScreen, then closes the drawer.
                DrawerEntry("🏠", "Home") {
                    selectedExtension.value = null
                    scope.launch { closeNavDrawer(drawerState) }
                }
                if (isLoggedIn) {
                    DrawerEntry("📊", "My Dashboard") {
                        // Purchases are refreshed as the dashboard opens.
                        viewModel.refreshPurchases()
                        showDashboard = true
                        scope.launch { closeNavDrawer(drawerState) }
                    }
                    DrawerEntry("🚪", "Logout") {
                        // Once isLoggedIn turns false, the dashboard and payment modal below are
                        // hidden even if their flags stay set.
                        viewModel.logout(context)
                        scope.launch { closeNavDrawer(drawerState) }
                    }
                } else {
                    DrawerEntry("👤", "Login / Sign Up") {
                        showAuthDialog.value = true
                        scope.launch { closeNavDrawer(drawerState) }
                    }
                }
                // The icon and label name the theme a tap switches to, so dark mode shows "☀️
                // Light Mode".
                DrawerEntry(if (isDarkMode) "☀️" else "🌙", if (isDarkMode) "Light Mode" else "Dark Mode") {
                    viewModel.toggleTheme(context)
                    scope.launch { closeNavDrawer(drawerState) }
                }
                DrawerEntry("📤", "Share App") {
                    showShare = true
                    scope.launch { closeNavDrawer(drawerState) }
                }
                DrawerEntry("⬆️", "Check for Update") {
                    // The check and the drawer close run as separate coroutines, so the drawer
                    // closes without waiting for fetchData. The version is compared after
                    // fetchData returns. An equal or older server version shows a toast with
                    // currentVersion instead of the dialog.
                    scope.launch {
                        viewModel.fetchData(context)
                        if (viewModel.isNewerVersion(viewModel.appUpdateInfo.value?.version, currentVersion)) {
                            showUpdate = true
                        } else {
                            Toast.makeText(context, "You have the latest version (v$currentVersion)", Toast.LENGTH_SHORT).show()
                        }
                    }
                    scope.launch { closeNavDrawer(drawerState) }
                }
                DrawerEntry("🔒", "Privacy Policy") {
                    // Both links come from the fetched update info; if it has not loaded, openLink
                    // does nothing.
                    openLink(updateInfo?.privacyPolicyUrl)
                    scope.launch { closeNavDrawer(drawerState) }
                }
                DrawerEntry("🌐", "Website") {
                    openLink(updateInfo?.websiteUrl)
                    scope.launch { closeNavDrawer(drawerState) }
                }
            }
        }
    ) {
        // The top bar takes its natural height, and HomeScreen, with weight 1, fills the rest of
        // the column.
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Opens or closes the drawer, depending on its current state.
                IconButton(onClick = { scope.launch { toggleNavDrawer(drawerState) } }) {
                    Icon(Icons.Default.Menu, contentDescription = "Menu", tint = MaterialTheme.colorScheme.onSurface)
                }
                Text(
                    "CalbeVio Store",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The same theme toggle as the drawer entry, but it leaves the drawer alone.
                IconButton(onClick = { viewModel.toggleTheme(context) }) {
                    Icon(
                        if (isDarkMode) Icons.Default.LightMode else Icons.Default.DarkMode,
                        contentDescription = if (isDarkMode) "Switch to light theme" else "Switch to dark theme",
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
            HomeScreen(
                viewModel = viewModel,
                isLoggedInState = isLoggedInState,
                triggerDownload = triggerDownload,
                selectedExtensionState = selectedExtension,
                showAuthDialogState = showAuthDialog,
                showPaymentModalForState = showPaymentModalFor,
                modifier = Modifier.weight(1f)
            )
        }
    }

    // The dialogs are composed after the drawer, each driven by its own flag; closing one clears
    // only that flag.
    if (showAuthDialog.value) AuthDialog(viewModel) { showAuthDialog.value = false }
    // The modal needs a login. While logged out, the chosen item stays in showPaymentModalFor, so
    // the modal appears once login succeeds.
    showPaymentModalFor.value?.let { item ->
        if (isLoggedIn) PaymentModal(viewModel, item) { showPaymentModalFor.value = null }
    }
    // Both showDashboard and a login are needed; a logout hides the modal without clearing
    // showDashboard.
    if (showDashboard && isLoggedIn) UserDashboardModal(viewModel, downloadPurchased) { showDashboard = false }
    // The share link falls back from the APK URL to the website and then to a Play Store page
    // built from the package name, for example "…?id=com.calbevio.store" for this package.
    if (showShare) ShareAppModal(updateInfo?.apkDownloadUrl ?: updateInfo?.websiteUrl ?: "https://play.google.com/store/apps/details?id=${context.packageName}") { showShare = false }
    // Copied to a local so that the null check allows smart casting.
    val info = updateInfo
    // The dialog opens by itself while a newer version is known and it has not been dismissed.
    // After a dismissal, only Check for Update brings it back, through showUpdate. Dismissing sets
    // both flags, so it stays closed.
    if (info != null && (showUpdate || !updateDismissed) && viewModel.isNewerVersion(info.version, currentVersion)) {
        AppUpdateDialog(viewModel, info) { showUpdate = false; updateDismissed = true }
    }
    // Follows DownloadDialogStateManager.selectedTitle. The empty onDismissRequest ignores back
    // and outside taps, so only Hide clears the title and closes the dialog.
    DownloadDialogStateManager.selectedTitle?.let { title ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Downloading $title") },
            text = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color(0xFF10B981)) },
            confirmButton = { TextButton(onClick = { DownloadDialogStateManager.selectedTitle = null }) { Text("Hide") } }
        )
    }
    // Composed last of the dialogs. The settings intent is started as a new task, retry goes to
    // the view model, and exit finishes the task's activities only when the context is an
    // Activity.
    if (isOffline) {
        NoInternetModal(
            onOpenSettings = { context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
            onRetry = { viewModel.retryConnection(context) },
            onExit = { (context as? Activity)?.finishAffinity() }
        )
    }
}

/**
 * One drawer row. The whole row is clickable, its width is capped at 320dp, and the emoji sits in
 * a 28dp box so the labels line up.
 */
@Composable
private fun DrawerEntry(icon: String, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().widthIn(max = 320.dp).clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, fontSize = 18.sp, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
