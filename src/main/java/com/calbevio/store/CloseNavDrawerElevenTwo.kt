package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * Suspends the caller until this drawer state has finished closing.
 */
suspend fun closeNavDrawerElevenTwo(drawerState: DrawerState) { drawerState.close() }
