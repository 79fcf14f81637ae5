package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Returns only after the close animation finishes or is cancelled, so call it from a coroutine scope.
 */
suspend fun closeNavDrawer(drawerState: DrawerState) { drawerState.close() }
