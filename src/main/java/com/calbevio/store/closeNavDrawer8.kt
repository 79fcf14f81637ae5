package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Closes the drawer.
 */
suspend fun closeNavDrawer8(drawerState: DrawerState) {
    // Suspends until the drawer has finished closing; needs a coroutine.
    drawerState.close()
}
