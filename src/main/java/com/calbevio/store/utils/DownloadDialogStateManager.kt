package com.calbevio.store.utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calbevio.store.models.PurchaseRecord

/**
 * State of the download dialog MainApp shows for a download started without its own progress
 * callback (the dashboard's): the dialog is open while selectedTitle is set. currentProgress is
 * 0 while the link is prepared and -1 when it failed.
 */
object DownloadDialogStateManager {
    var currentProgress by mutableFloatStateOf(0f)
    var selectedTitle by mutableStateOf<String?>(null)
    var selectedItem by mutableStateOf<PurchaseRecord?>(null)
}
