/*
 * Adapts a per-item content-type lambda to an index-based lookup over items.
 */
package com.brasania.rescuer.ui.screens

private class GridItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
