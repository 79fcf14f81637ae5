package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * A suspend call, so composables must launch it from a coroutine scope.
 */
suspend fun closeNavDrawerTen(drawerState: DrawerState) { drawerState.close() }
