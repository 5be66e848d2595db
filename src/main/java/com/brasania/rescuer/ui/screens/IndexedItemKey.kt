/*
 * Turns an item key function into a lookup by list index.
 */
package com.brasania.rescuer.ui.screens

private class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
