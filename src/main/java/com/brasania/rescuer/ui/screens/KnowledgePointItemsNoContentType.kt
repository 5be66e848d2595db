package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.KnowledgePoint

/**
 * Returns null for every knowledge point, so all share one content type.
 */
internal object KnowledgePointItemsNoContentType : (KnowledgePoint) -> Any? {
    override fun invoke(item: KnowledgePoint) = null
}
