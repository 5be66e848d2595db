package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.ui.theme.BrutalCard

/**
 * Draws the chapter at index as a clickable card with its counts.
 */
private class ChapterItemContent(
    private val items: List<Chapter>,
    private val nav: PracticeNavState,
    private val chapterCounts: MutableState<MutableMap<Long, Int>>
) : @Composable (@ParameterName(name = "it") LazyItemScope, @ParameterName(name = "index") Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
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
