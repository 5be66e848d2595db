package com.brasania.rescuer.ui.screens

/** Maps a grid index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is called; a null result is returned as is.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
