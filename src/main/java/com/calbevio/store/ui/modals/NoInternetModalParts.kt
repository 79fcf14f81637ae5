package com.calbevio.store.ui.modals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The labels of NoInternetModal's buttons, built once so that no recomposition allocates new
 * lambda instances for them.
 */
internal object NoInternetModalParts {

    // Label of the "Open Settings" button
    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        // This label captures no state, so one shared instance here serves every
        // recomposition. Text runs in RowScope, the button's content row; white assumes a
        // filled button behind it.
        androidx.compose.material3.Text(
            text = "⚙️ Open Settings",
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 15.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }

    // Label of the "Retry Connection" button
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        // Same color, size and weight as the Open Settings label, so both filled buttons read
        // alike.
        androidx.compose.material3.Text(
            text = "🔄 Retry Connection",
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 15.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }

    // Label of the outlined "Exit App" button
    internal val exitLabel: @Composable RowScope.() -> Unit = {
        // ARGB value with alpha FF, fully opaque. The outlined button has no fill, so the
        // label, not white, carries the color.
        androidx.compose.material3.Text(
            text = "🚪 Exit App",
            color = androidx.compose.ui.graphics.Color(0xFFEF4444),
            fontSize = 15.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }
}
