/*
 * Shows a question's source badge followed by a bracketed label that joins its chapter name,
 * knowledge point name, question type and topics. The names are looked up from the repository in
 * an effect after composition, so the label starts empty and fills in once the lookups finish.
 */
package com.brasania.rescuer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.TopicTags

/** 题目标签：显示题目来源、章节、知识点、题型。 */
@Composable
fun QuestionTagLabel(repo: Repository, question: Question, modifier: Modifier = Modifier) {
    // Keyed on question.id, so switching to another question resets the label to empty instead of
    // briefly showing the previous question's text.
    var text by remember(question.id) { mutableStateOf("") }
    LaunchedEffect(question.id) {
        // A missing id, a missing row or a failed lookup all become an empty string, so that part
        // is simply left out of the label.
        val ch = question.chapterId?.let { runCatching { repo.chapterDao.getById(it)?.name }.getOrNull() }.orEmpty()
        val kp = question.knowledgePointId?.let { runCatching { repo.knowledgePointDao.getById(it)?.name }.getOrNull() }.orEmpty()
        // Every type other than the three listed falls back to the calculation label.
        val type = when (question.questionType) {
            QuestionType.CHOICE -> "选择"
            QuestionType.BLANK -> "填空"
            QuestionType.PROOF -> "证明"
            else -> "计算"
        }
        val topicText = TopicTags.split(question.topics).joinToString("、")
        // Blank parts are dropped before joining. For example, no chapter, knowledge point "X",
        // CHOICE and no topics gives "X | 选择".
        text = listOf(ch, kp, type, topicText)
            .filter { it.isNotBlank() }
            .joinToString(" | ")
    }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        QuestionSourceBadge(question = question)
        // Only the badge shows until the effect has set the text.
        if (text.isNotBlank()) Text("【$text】", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
    }
}
