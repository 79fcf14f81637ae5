/*
 * Ignores the coroutine scope and passes the constructor's pct to the progress callback unchanged
 * on each invocation.
 */
package com.calbevio.store.utils

import kotlinx.coroutines.CoroutineScope

internal class StreamProgressPctReporter(
  private val onProgress: (Int) -> Unit,
  private val pct: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = onProgress(pct)
}
