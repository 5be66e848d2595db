/*
 * Maps a list index to a content type by applying contentType to the question at that index.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Question

internal class DueTodayItemContentType(
    private val contentType: (Question) -> Any?,
    private val items: List<Question>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(
            items[index]
        )
}
