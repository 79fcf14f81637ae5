package com.calbevio.store.ui.screens

/**
 * Turns a per-item key function into the index-based key lambda that lazy lists take.
 */
internal class HomeScreenExtensionKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
  /**
   * The index must fall within items.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
