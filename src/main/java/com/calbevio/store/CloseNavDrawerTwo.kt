package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Needs a coroutine because DrawerState.close() is itself a suspend function.
 */
suspend fun closeNavDrawerTwo(drawerState: DrawerState) { drawerState.close() }
