package com.brasania.rescuer.ui.screens

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeProvider(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    /**
     * Items returning the same content type can reuse each other's layouts. Null is allowed.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
