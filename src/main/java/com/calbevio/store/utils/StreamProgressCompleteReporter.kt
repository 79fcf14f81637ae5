/*
 * Ignores the coroutine scope and reports 100 to the progress callback on each invocation.
 */
package com.calbevio.store.utils

import kotlinx.coroutines.CoroutineScope

internal class StreamProgressCompleteReporter(
  private val onProgress: (Int) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = onProgress(100)
}
