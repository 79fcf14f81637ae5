/*
 * Passes -1 to the optional progress callback; does nothing when null.
 */
package com.calbevio.store.utils

import kotlinx.coroutines.CoroutineScope

class ProgressResetTask(
    private val onProgress: ((Int) -> Unit)?
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onProgress?.invoke(-1)
    }
}
