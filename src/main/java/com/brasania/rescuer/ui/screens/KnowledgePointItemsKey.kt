/*
 * Gives the key for an index by applying key to items[index]; an index outside items throws.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.KnowledgePoint

internal class KnowledgePointItemsKey(
    private val key: (KnowledgePoint) -> Any,
    private val items: List<KnowledgePoint>
) : (@ParameterName(name = "index") Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
