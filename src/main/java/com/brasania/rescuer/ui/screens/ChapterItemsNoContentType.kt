package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Chapter

/**
 * Returns null for every chapter, so no chapter gets its own content type.
 */
internal object ChapterItemsNoContentType : (Chapter) -> Any? {
    override fun invoke(item: Chapter) = null
}
