package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Code after this call runs once the drawer's close animation ends.
 */
suspend fun closeNavDrawerThree(drawerState: DrawerState) { drawerState.close() }
