package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Suspends until the close animation ends, so call it from a coroutine scope.
 */
suspend fun closeMainDrawer(drawerState: DrawerState) { drawerState.close() }
