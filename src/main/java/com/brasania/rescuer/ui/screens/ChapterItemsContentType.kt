/*
 * Maps an index to its chapter in items, then returns contentType for that chapter.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Chapter

internal class ChapterItemsContentType(
    private val contentType: (Chapter) -> Any?,
    private val items: List<Chapter>
) : (@ParameterName(name = "index") Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
