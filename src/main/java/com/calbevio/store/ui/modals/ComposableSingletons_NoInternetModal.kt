package com.calbevio.store.ui.modals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Kotlin Compose Compiler deterministic caching lambdas for NoInternetModal buttons.
 * Used to prevent Jetpack Compose from allocating new lambda instances on every recomposition.
 */
internal object `ComposableSingletons$NoInternetModalKt` {

    // Label of the "Open Settings" button
    internal val `lambda$-341149132`: @Composable RowScope.() -> Unit = {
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
    internal val `lambda$-230543253`: @Composable RowScope.() -> Unit = {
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
    internal val `lambda$1910415030`: @Composable RowScope.() -> Unit = {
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
