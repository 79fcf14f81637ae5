/*
 * Shows the splash screen, runs the store view model's start-up calls with this activity as
 * context, then draws the main app in a theme that follows the view model's dark-mode flow.
 */
package com.calbevio.store

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import com.calbevio.store.ui.theme.CalbeVioTheme
import com.calbevio.store.viewmodel.StoreViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, as the AndroidX splash screen requires.
        installSplashScreen()

        super.onCreate(savedInstanceState)
        // Scoped to this activity, so configuration changes reuse the same instance.
        val viewModel: StoreViewModel = ViewModelProvider(this).get(StoreViewModel::class.java)
        viewModel.loadCachedData(this)
        viewModel.checkTheme(this)
        viewModel.checkLogin(this)

        viewModel.checkAndIncrementFirstInstallDownloads(this)
        viewModel.incrementVisitorCounterForApk()

        setContent {
            // Recomposes the theme whenever the dark-mode value changes.
            val isDarkMode by viewModel.isDarkMode().collectAsState()
            CalbeVioTheme(darkTheme = isDarkMode) {
                MainApp(viewModel)
            }
        }
    }
}
