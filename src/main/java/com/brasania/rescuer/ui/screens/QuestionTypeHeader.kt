/*
 * Grid section header that shows the type's display name between a leading arrow and the 题 suffix.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.QuestionType

/** Section header for one question type. */
@Composable
internal fun LazyGridItemScope.QuestionTypeHeader(
    type: QuestionType,
) {
    // Top padding of 4dp and bottom padding of 2dp leave a slightly larger gap above the header
    // than below it.
    Text(text = "▸ ${typeName(type)} 题", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 4.dp, bottom = 2.dp))
}
