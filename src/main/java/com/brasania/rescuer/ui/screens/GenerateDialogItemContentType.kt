/*
 * Maps a list index to a content type by applying contentType to the knowledge point at that
 * index.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.KnowledgePoint

internal class GenerateDialogItemContentType(
    private val contentType: (KnowledgePoint) -> Any?,
    private val items: List<KnowledgePoint>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(
            items[index]
        )
}
