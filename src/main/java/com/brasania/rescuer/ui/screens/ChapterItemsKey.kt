/*
 * Turns a per-chapter key function into a per-index one by looking up items[index] first.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Chapter

internal class ChapterItemsKey(private val key: (Chapter) -> Any, private val items: List<Chapter>) :
    (@ParameterName(name = "index") Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
