package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * The caller's coroutine waits here while DrawerState animates the drawer closed.
 */
suspend fun closeNavDrawerFour(drawerState: DrawerState) { drawerState.close() }
