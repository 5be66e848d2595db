/*
 * Lists the questions that share the source question's knowledge point, loaded once for each
 * source id. The user can open one question, or pick a subset to start an exam. Three remembered
 * states work together: the loaded list, the chosen ids, and a flag that decides what a card tap
 * does. The bottom button builds the exam from the chosen ids, or from the whole list when nothing
 * is chosen.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.ui.components.ListStemText
import com.brasania.rescuer.ui.components.QuestionTagLabel
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard

/**
 * 「同类题」页：源题同知识点的题列表，可任意选若干道组成考试或单独查看。
 */
@Composable
fun SameTopicScreen(
    repo: Repository,
    source: Question,
    onOpenQuestion: (Question) -> Unit,
    onStartExam: (List<Question>) -> Unit,
    onBack: () -> Unit
) {
    // Starts empty, so the header shows 0 and the empty-state text appears until the effect
    // finishes loading.
    var sameTopic by remember { mutableStateOf<List<Question>>(emptyList()) }
    // Stores ids rather than Question objects, so membership checks and the count depend only on
    // the id.
    var selectedIds by remember { mutableStateOf<Set<Long>>(emptySet()) }   // 选中要出套题的同类题
    var selectMode by remember { mutableStateOf(false) }

    // Keyed on source.id only, so the list reloads when a different source question arrives, not
    // when other fields of the same one change.
    LaunchedEffect(source.id) {
        val kpId = source.knowledgePointId
        // A question with no knowledge point gets an empty list, which leads to the empty-state
        // branch below.
        sameTopic = if (kpId == null) {
            emptyList()
        } else {
            // The record shown is excluded from its own list.
            repo.questionDao.getByKnowledgePoint(kpId).filter { it.id != source.id }
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text(
                "同类题（${sameTopic.size} 道）",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f)
            )
            if (sameTopic.isNotEmpty()) {
                // Leaving selection mode clears the chosen ids, so the button label and the exam
                // fall back to the whole list.
                TextButton(onClick = {
                    selectMode = !selectMode
                    if (!selectMode) selectedIds = emptySet()
                }) { Text(if (selectMode) "取消选择" else "选择") }
            }
        }

        if (sameTopic.isEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(
                "还没有同类题，可回到做题页点「AI 出同类题」生成",
                style = MaterialTheme.typography.bodyMedium
            )
            // Returning early skips both the list and the button, so everything below runs only
            // with a non-empty list.
            return@Column
        }

        // 同类题列表：选择模式下点击切换勾选，否则打开该题
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            sameTopic.forEach { q ->
                BrutalCard(
                    Modifier.fillMaxWidth().clickable {
                        if (selectMode) {
                            // Tapping a card toggles its id, so tapping 5 with {3, 5} selected
                            // leaves {3}, and tapping it again gives {3, 5}.
                            selectedIds = if (q.id in selectedIds) selectedIds - q.id else selectedIds + q.id
                        } else {
                            onOpenQuestion(q)
                        }
                    }
                ) {
                    Row(
                        Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The check glyph only shows in selection mode, matching the click branch
                        // above.
                        if (selectMode) {
                            Text(
                                if (q.id in selectedIds) "☑" else "☐",
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            ListStemText(q.stemLatex, Modifier.fillMaxWidth())
                            QuestionTagLabel(repo, q)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Filtering sameTopic keeps the list's order rather than the tap order: with list ids [7,
        // 3, 9] and selection {9, 7}, the exam gets [7, 9]. The isNotEmpty check stops an empty
        // exam from starting.
        BrutalButton(
            onClick = {
                val toStart = if (selectedIds.isEmpty()) sameTopic
                              else sameTopic.filter { it.id in selectedIds }
                if (toStart.isNotEmpty()) onStartExam(toStart)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = sameTopic.isNotEmpty()
        ) {
            // The chosen count comes from selectedIds, which holds only ids tapped in this list
            // and is cleared when selection mode ends.
            Text(
                if (selectedIds.isEmpty()) "出一套题（全部 ${sameTopic.size} 道）"
                else "出一套题（已选 ${selectedIds.size} 道）"
            )
        }
    }
}
