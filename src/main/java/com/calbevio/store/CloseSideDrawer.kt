package com.calbevio.store

import androidx.compose.material3.DrawerState

/**
 * The expression body returns the Unit from close(), the same as the block-bodied variants.
 */
suspend fun closeSideDrawer(drawerState: DrawerState) = drawerState.close()
