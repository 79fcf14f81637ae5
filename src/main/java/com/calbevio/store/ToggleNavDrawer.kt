package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Helper to open or close the drawer.
 */
suspend fun toggleNavDrawer(drawerState: DrawerState) {
    // Only a closed drawer is opened; any other state closes it.
    if (drawerState.isClosed) {
        drawerState.open()
    } else {
        drawerState.close()
    }
}
