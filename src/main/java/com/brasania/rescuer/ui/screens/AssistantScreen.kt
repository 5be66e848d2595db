package com.brasania.rescuer.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.DiagramParser
import com.brasania.rescuer.domain.service.SolverService
import com.brasania.rescuer.ui.AiHelpers
import com.brasania.rescuer.ui.components.DiagramView
import com.brasania.rescuer.ui.components.MiniCalculator
import com.brasania.rescuer.ui.components.SmartLatexText
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import kotlinx.coroutines.launch

/**
 * 助手页：输入或从 PDF / 图片识别题目，AI 直接解、画图，把题和解答加入题库；带一个计算器。
 * 设置里填了自己的 AI 密钥时用自己的服务，否则用登录后的托管客户端；都没有时，或还没同意 AI 隐私说明
 * （[aiConsented]）时，[onAction] 走登录 / 隐私说明流程，什么也不发。
 */
@Composable
fun AssistantScreen(aiConfig: AiConfig, aiClient: AiClient?, repo: Repository, epoch: Int, aiConsented: Boolean, onAction: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember(aiConfig, aiClient) { if (aiConfig.enabled && aiConfig.hasKey) AiClient(aiConfig) else aiClient }
    val solver = remember(client) { client?.let { SolverService(repo, AiHelpers.textAsk(it)) } }
    // A new epoch (re-selecting the tab) starts from an empty page.
    val input = remember(epoch) { mutableStateOf("") }
    val answer = remember(epoch) { mutableStateOf("") }
    val plotText = remember(epoch) { mutableStateOf("") }
    val savedMsg = remember(epoch) { mutableStateOf("") }
    val loading = remember(epoch) { mutableStateOf(false) }
    val plotting = remember(epoch) { mutableStateOf(false) }
    val saving = remember(epoch) { mutableStateOf(false) }
    var showCalc by remember(epoch) { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { AssistantPickFile(client, context, uri, loading, input, answer)() }
    }
    // Each AI action runs only past the shell's gate: a client, then the privacy consent.
    val gated = { action: () -> Unit -> if (client == null || !aiConsented) onAction() else action() }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("AI 助手", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            // The answer belongs to the question it was solved for: a new text waits for its own solve.
            value = input.value, onValueChange = { input.value = it; answer.value = ""; savedMsg.value = "" },
            label = { Text("输入题目") }, modifier = Modifier.fillMaxWidth(), minLines = 3
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrutalButton(onClick = { gated { scope.launch { assistantSolve(solver, loading, input, answer) } } },
                enabled = input.value.isNotBlank() && !loading.value) { Text("AI 直接解") }
            BrutalOutlinedButton(onClick = { gated { scope.launch { assistantPlot(solver, plotting, input, plotText) } } },
                enabled = input.value.isNotBlank() && !plotting.value) { Text("画图") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrutalOutlinedButton(onClick = { gated { picker.launch(arrayOf("application/pdf", "image/*")) } },
                enabled = !loading.value) { Text("选 PDF / 图片") }
            BrutalOutlinedButton(onClick = { scope.launch { AssistantAddJob(repo, saving, input, answer, savedMsg)() } },
                enabled = input.value.isNotBlank() && answer.value.isNotBlank() && !saving.value) { Text("加入题库") }
            TextButton(onClick = { showCalc = !showCalc }) { Text("计算器") }
        }
        if (showCalc) MiniCalculator(onClose = { showCalc = false })
        if (loading.value) Text("AI 正在处理…", style = MaterialTheme.typography.bodySmall)
        if (savedMsg.value.isNotBlank()) Text(savedMsg.value, style = MaterialTheme.typography.bodySmall)
        if (answer.value.isNotBlank()) SmartLatexText(answer.value, modifier = Modifier.fillMaxWidth())
        if (plotting.value) Text("正在画图…", style = MaterialTheme.typography.bodySmall)
        if (plotText.value.isNotBlank()) {
            val figure = DiagramParser.firstFigure(plotText.value)
            if (figure != null) DiagramView(figure, Modifier.fillMaxWidth()) else Text(plotText.value)
        }
    }
}
