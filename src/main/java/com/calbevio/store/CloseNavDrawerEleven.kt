package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Closing an already closed drawer still goes through DrawerState.close().
 */
suspend fun closeNavDrawerEleven(drawerState: DrawerState) { drawerState.close() }
