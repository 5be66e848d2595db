/*
 * Maps an index to its knowledge point in items and passes that point to contentType.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.KnowledgePoint

internal class KnowledgePointItemsContentType(
    private val contentType: (KnowledgePoint) -> Any?,
    private val items: List<KnowledgePoint>
) : (@ParameterName(name = "index") Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
