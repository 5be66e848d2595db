/*
 * Draws a chapter's name as a lazy-list item in the theme's primary color with the titleSmall
 * style. It holds no state and reads only the chapter it was given.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brasania.rescuer.data.model.Chapter

internal class GenerateDialogChapterTitle(
    private val chapter: Chapter
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {

        Text(
            text =
                chapter.name,
            color =
                MaterialTheme.colorScheme.primary,
            style =
                MaterialTheme.typography
                    .titleSmall
        )
    }
}
