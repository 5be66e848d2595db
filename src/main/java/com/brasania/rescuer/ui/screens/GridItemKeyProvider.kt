/*
 * Adapts a per-item key lambda to an index-based lookup over items.
 */
package com.brasania.rescuer.ui.screens

private class GridItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
