package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Suspends while the drawer animates shut, so launch it from a coroutine.
 */
suspend fun closeSideDrawerTwo(drawerState: DrawerState) { drawerState.close() }
