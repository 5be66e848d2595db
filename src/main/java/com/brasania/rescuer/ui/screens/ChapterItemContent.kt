package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalSecondaryText
import com.brasania.rescuer.ui.theme.BrutalText

/**
 * Draws the chapter at index as a clickable card with its counts.
 */
// Row of the chapter list; clicking a card opens that chapter.
internal class ChapterItemContent(
    private val items: List<Chapter>,
    private val nav: PracticeNavState,
    private val chapterCounts: MutableState<MutableMap<Long, Int>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val ch = items[index]
        // The click action is remembered per nav and chapter, so recomposing reuses the same
        // handler until either changes.
        BrutalCard(
            Modifier.fillMaxWidth()
                .clickable(onClick = remember(nav, ch) { ChapterClickAction(nav, ch) })
        ) {
            ChapterCardContent(ch, chapterCounts)
        }
    }
}

/** Opens the chapter's knowledge points (the second level). */
private class ChapterClickAction(private val nav: PracticeNavState, private val ch: Chapter) : () -> Unit {
    override fun invoke() { nav.chapterKpSelect = ch }
}

@Composable
private fun ChapterCardContent(item: Chapter, chapterCountsState: MutableState<MutableMap<Long, Int>>) {
    val chapterCounts by chapterCountsState
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BrutalText(item.name, fontSize = 15)
        // The question count is shown only when present and above zero. For example, 12 gives "12题".
        BrutalSecondaryText(
            if (chapterCounts[item.id]?.let { it > 0 } == true)
                "${chapterCounts[item.id]}题" else "还没有题"
        )
    }
}
