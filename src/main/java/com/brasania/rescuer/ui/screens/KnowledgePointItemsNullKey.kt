package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.KnowledgePoint

/**
 * Returns null for every knowledge point, so none gets its own key.
 */
internal object KnowledgePointItemsNullKey : (KnowledgePoint) -> Any? {
    override fun invoke(item: KnowledgePoint) = null
}
