package com.calbevio.store.utils

import kotlinx.coroutines.CoroutineScope

/**
 * Behaves the same as DirectStorageFailureReporter: always reports -1 for failure.
 */
internal class DirectStorageFailureReporterAlt(
  private val onProgress: (Int) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = onProgress(-1)
}
