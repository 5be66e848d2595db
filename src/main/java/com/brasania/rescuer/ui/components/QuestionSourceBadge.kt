package com.brasania.rescuer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource

/** 题目来源小徽标：导入 / AI / 手动。 */
@Composable
fun QuestionSourceBadge(question: Question) {
    val text = when (question.source) {
        QuestionSource.IMPORT -> "导入"
        QuestionSource.AI -> "AI"
        QuestionSource.MANUAL -> "手动"
    }
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSecondary,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.secondary, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}
