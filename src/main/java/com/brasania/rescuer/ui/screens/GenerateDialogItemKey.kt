/*
 * Produces the lazy-list key for an index by applying key to the knowledge point stored there.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.KnowledgePoint

internal class GenerateDialogItemKey(
    private val key: (KnowledgePoint) -> Any,
    private val items: List<KnowledgePoint>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(
            items[index]
        )
}
