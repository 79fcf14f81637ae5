/*
 * Suspend function object that ignores its scope and passes -1 to the progress callback.
 */
package com.calbevio.store.utils

import kotlinx.coroutines.CoroutineScope

internal class DirectStorageFailureReporter(
  private val onProgress: (Int) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = onProgress(-1)
}
