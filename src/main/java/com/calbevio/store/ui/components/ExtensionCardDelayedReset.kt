package com.calbevio.store.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the APK download progress a few seconds after it was shown.
internal class ExtensionCardDelayedReset(
    private val apkDownloadProgress: MutableState<Int?>
) {
    /**
     * If the caller is cancelled during the delay, the progress value is left as it was.
     */
    suspend fun run() {
        delay(3000)
        apkDownloadProgress.value = null
    }
}
