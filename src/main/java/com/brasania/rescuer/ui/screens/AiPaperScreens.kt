/*
 * Two Compose screens built on AiPaperService: a list of stored AI papers with retake, add-to-bank
 * and delete actions, and a read-only preview of one paper's questions. The list keeps its papers
 * in local state and reloads them in a LaunchedEffect keyed on a refresh counter, so each action
 * that changes data bumps that counter after its service call returns. Service calls run in
 * coroutines launched from the screen's remembered scope. Deletion first opens a confirmation
 * dialog driven by pendingDelete, and only the dialog's confirm button calls the service. The
 * preview loads its questions once per paper id.
 */
package com.brasania.rescuer.ui.screens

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.AiPaper
import com.brasania.rescuer.data.model.AiPaperQuestion
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.AiPaperService
import com.brasania.rescuer.ui.components.SmartLatexText
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * AI 模拟卷管理页：只列 AI 生成的卷子，不进题库。可重新开考、删除。
 */
@Composable
fun AiPaperListScreen(repo: Repository, onStartExam: (List<Question>) -> Unit, onBack: (() -> Unit)?, onAction: () -> Unit = {}) {
    // The service is rebuilt only when repo changes, so recompositions reuse one instance.
    val service = remember(repo) { AiPaperService(repo) }
    // Button handlers launch their coroutines in this scope, which is cancelled when the screen
    // leaves composition, so a call still running at that point never updates the message.
    val scope = rememberCoroutineScope()
    // Starts empty, so the empty-state text shows until the first load completes.
    var papers by remember { mutableStateOf<List<AiPaper>>(emptyList()) }
    // Changing this counter re-runs the load effect, and nothing else reads its value. Each
    // increment, for example from 0 to 1, triggers one reload.
    var refresh by remember { mutableIntStateOf(0) }
    // Status line for the last action; a blank value hides it.
    var message by remember { mutableStateOf("") }
    // Holds the paper awaiting deletion and is non-null while the confirmation dialog is open.
    var pendingDelete by remember { mutableStateOf<AiPaper?>(null) }

    // Runs on first composition and again whenever refresh changes; if refresh changes again
    // before a load finishes, that load is cancelled and a new one starts.
    LaunchedEffect(refresh) { papers = service.allPapers() }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // At the tab root there is nothing to go back to, and no arrow is drawn.
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("AI 模拟卷", style = MaterialTheme.typography.headlineMedium)
        }
        // onAction is passed straight through, and this screen does nothing else on the tap.
        BrutalOutlinedButton(onAction, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("出一套新卷") }
        Text("AI 出的整套卷子存在这里，不占题库。可反复重考；觉得好再一键加入题库。",
            modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)

        if (message.isNotBlank()) {
            Text(message, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
        }

        // The count, the cards and the refresh button appear only when at least one paper exists.
        if (papers.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("还没有 AI 模拟卷。去刷题页点「限时模拟卷」，来源选「AI 出一套」就会存在这里。",
                style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("共 ${papers.size} 套", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                papers.forEach { p ->
                    val date = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(p.createdAt))
                    BrutalCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(p.title, style = MaterialTheme.typography.titleMedium)
                            Text("$date · ${p.questionCount} 题", style = MaterialTheme.typography.bodySmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton(onClick = {
                                    scope.launch {
                                        // An empty result only sets the message and stays on this
                                        // screen; otherwise the questions go to the caller through
                                        // onStartExam.
                                        val questions = service.asExamQuestions(p.id)
                                        if (questions.isEmpty()) message = "这套卷子没有题目" else onStartExam(questions)
                                    }
                                }) { Text("重考") }
                                TextButton(onClick = {
                                    scope.launch {
                                        // Only the size of the returned collection is used, so
                                        // three returned items produce the message "已加入题库 3 道题".
                                        val added = service.promoteToBank(p.id).size
                                        message = "已加入题库 $added 道题"
                                        // Reloads the list after adding, so it reflects whatever
                                        // promoteToBank changed.
                                        refresh++
                                    }
                                }) { Text("加入题库") }
                                // Only opens the dialog; nothing is deleted until the user
                                // confirms.
                                TextButton(onClick = { pendingDelete = p }) { Text("删除") }
                            }
                        }
                    }
                }
                BrutalOutlinedButton({
                    scope.launch {
                        // This extra query only supplies the count in the message, while the list
                        // itself is reloaded by the effect after refresh++. The count and the
                        // displayed list can therefore come from two separate reads.
                        val count = service.allPapers().size
                        message = "已刷新，共 $count 套"
                        refresh++
                    }
                }, Modifier.fillMaxWidth()) { Text("刷新列表") }
            }
        }
    }

    // Binding the paper to p lets the dialog text and the delete coroutine keep using it after
    // pendingDelete is cleared.
    pendingDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // The dialog has already closed by this point, and the message and reload
                        // happen only after deletePaper returns.
                        service.deletePaper(p.id)
                        message = "已删除「${p.title}」"
                        refresh++
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除整套卷子？") },
            text = { Text("「${p.title}」及其 ${p.questionCount} 道题会被删掉，不影响题库里的任何题目。") }
        )
    }
}

/** 预览一套 AI 卷的全部题目：题干 + 答案 + 解析。只读。 */
@Composable
fun AiPaperPreviewScreen(repo: Repository, paper: AiPaper, onBack: () -> Unit) {
    // Caches the service per repo, the same way the list screen does.
    val service = remember(repo) { AiPaperService(repo) }
    var questions by remember { mutableStateOf<List<AiPaperQuestion>>(emptyList()) }
    // Keyed on paper.id, so opening a different paper reloads the questions. Until the load
    // finishes the list is empty and only the header, title and back button show.
    LaunchedEffect(paper.id) { questions = service.questionsOf(paper.id) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("卷子预览", style = MaterialTheme.typography.headlineMedium)
        }
        Text(paper.title, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.titleMedium)
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            questions.forEachIndexed { i, q ->
                BrutalCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Numbers start at 1 and follow the order in which questionsOf returns the
                        // questions.
                        Text("${i + 1}.", style = MaterialTheme.typography.bodyMedium)
                        SmartLatexText(q.stemLatex, modifier = Modifier.fillMaxWidth())
                        // When the answer is blank, a note marking the question as doubtful
                        // replaces the answer block.
                        if (q.answerLatex.isNotBlank()) {
                            Text("答案：", style = MaterialTheme.typography.bodySmall)
                            SmartLatexText(q.answerLatex, modifier = Modifier.fillMaxWidth())
                        } else {
                            Text("（这题没通过答案校验，标为存疑）", style = MaterialTheme.typography.bodySmall)
                        }
                        // When the solution is blank, its block is left out entirely with no
                        // placeholder.
                        if (q.solutionLatex.isNotBlank()) {
                            Text("解析：", style = MaterialTheme.typography.bodySmall)
                            SmartLatexText(q.solutionLatex, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
            // Calls the same onBack as the arrow at the top.
            BrutalButton(onBack, Modifier.fillMaxWidth()) { Text("返回") }
        }
    }
}
