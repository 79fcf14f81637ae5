/*
 * Ignores the coroutine scope and forwards the pct given at construction to the progress callback
 * unchanged.
 */
package com.calbevio.store.utils

import kotlinx.coroutines.CoroutineScope

internal class DirectStorageProgressPctReporter(
  private val onProgress: (Int) -> Unit,
  private val pct: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = onProgress(pct)
}
