/*
 * Shows one generated paper as a card with its title, a subtitle line and three actions, and
 * reports back to the caller only through the passed-in state holders and callback. Starting an
 * exam and adding to the bank both run as coroutines on the caller's scope, and their results
 * surface through message. The refresh counter is bumped so the caller can reload, and deletion is
 * only requested by setting pendingDelete, which leaves confirmation and removal to the caller.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.AiPaper
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.domain.service.AiPaperService
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun PaperCard(
    p: AiPaper,
    subtitle: String,
    scope: CoroutineScope,
    service: AiPaperService,
    onStartExam: (List<Question>) -> Unit,
    message: MutableState<String?>,
    refresh: MutableIntState,
    pendingDelete: MutableState<AiPaper?>,
) {
    BrutalCard {
        Column(Modifier.padding(12.dp)) {
            Text(p.title, style = MaterialTheme.typography.titleMedium)
            Text(
                "$subtitle · ${p.questionCount} 题 · ${p.sourceName}",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                BrutalButton(
                    onClick = {
                        scope.launch {
                            // An empty list means the paper has no questions, so a message is
                            // shown instead of opening an exam, and onStartExam never receives an
                            // empty list.
                            val qs = service.asExamQuestions(p.id)
                            if (qs.isEmpty()) message.value = "这套卷子没有题目" else onStartExam(qs)
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("开始考试") }
                BrutalOutlinedButton(
                    onClick = {
                        scope.launch {
                            val qs = service.promoteToBank(p.id)
                            message.value =
                                if (qs.isEmpty()) "这套卷子没有题目" else "已加入题库 ${qs.size} 道题（原卷保留）"
                            // The counter is incremented even when nothing was added, so the
                            // caller recomputes after every attempt, not only after successful
                            // ones.
                            refresh.intValue++
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("加入题库", maxLines = 1) }
                // Nothing is deleted here; the card only records which paper is pending so the
                // caller can ask for confirmation.
                TextButton(onClick = { pendingDelete.value = p }) { Text("删除") }
            }
        }
    }
}
