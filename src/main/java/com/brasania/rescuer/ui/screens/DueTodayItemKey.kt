/*
 * Turns a list index into a lazy-list key by applying key to the question stored there.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Question

internal class DueTodayItemKey(
    private val key: (Question) -> Any,
    private val items: List<Question>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(
            items[index]
        )
}
