/*
 * Placeholder text for the grid, worded by whether the passed question list is empty.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brasania.rescuer.data.model.Question

/** Placeholder shown when the list has nothing to display. */
@Composable
internal fun LazyGridItemScope.EmptyQuestionsText(
    questions: List<Question>,
) {
    // A non-empty list gets the message saying nothing matches the filter.
    Text(text = if (questions.isEmpty()) "暂无题目" else "没有符合筛选条件的题", style = MaterialTheme.typography.bodyMedium)
}
