package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalSecondaryText
import com.brasania.rescuer.ui.theme.BrutalText

// Row of the chapter list; clicking a card opens that chapter.
private class ChapterItemContent(
    private val items: List<Chapter>,
    private val viewChapterIdDelegate: MutableState<Long?>,
    private val chapterCountsDelegate: MutableState<Map<Long, Int>>,
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Assigning this writes through to the caller's MutableState, so a click changes which
        // chapter is shown to anyone reading that state.
        var viewChapterId by viewChapterIdDelegate
        val chapterCounts by chapterCountsDelegate
        // index must lie within items, or this throws.
        val item = items[index]
        BrutalCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewChapterId = item.id },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                BrutalText(item.name, fontSize = 15)
                // The question count is appended only when present and above zero. A missing or
                // zero entry leaves just stage and subject. For example, 12 gives "  ·  12题".
                BrutalSecondaryText(
                    "${item.stage.displayName()}  ·  ${item.subject.displayName()}" +
                            if (chapterCounts[item.id]?.let { it > 0 } == true)
                                "  ·  ${chapterCounts[item.id]}题" else ""
                )
            }
        }
    }
}
