package com.brasania.rescuer.ui.screens

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyProvider(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    /**
     * The index must lie within items, and Compose requires every returned key to be distinct.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
