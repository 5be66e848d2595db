package com.brasania.rescuer.ui.screens

/** Maps an item index to the key computed for the item at that index. */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
