/*
 * Shows a two-column follow-up chat for one solved question: the left column lists the solution's
 * steps and formulas as selectable cards with quick prompts and diagram buttons, and the right
 * column shows the selected fragment, the chat thread and an input box. The selection state (focus
 * and focusStep) is shared by the card clicks and every question or diagram request sent. ask and
 * draw add the user's message at once, then a coroutine toggles the loading state and adds the
 * reply. When both a repository and a client exist, requests go through two AskCacheService
 * instances, one for text answers and one for diagram answers. The saved history is reloaded into
 * the thread when the panel opens, with diagram keys shown as their button labels.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiJson
import com.brasania.rescuer.ai.ChatModels
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.DiagramParser
import com.brasania.rescuer.domain.DiagramSpec
import com.brasania.rescuer.domain.LatexSegmenter
import com.brasania.rescuer.domain.SolutionSteps
import com.brasania.rescuer.domain.service.AskCacheService
import com.brasania.rescuer.ui.AiHelpers
import com.brasania.rescuer.ui.components.DiagramView
import com.brasania.rescuer.ui.components.SmartLatexText
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Follow-up chat side panel.
 *
 * Left column: the solution split into clickable step and formula cards, the
 * quick prompts and the diagram buttons. Tapping a card focuses it as the
 * context of the next question.
 *
 * Right column: the focused fragment, the chat thread and the input box.
 *
 * With a [repository], questions and diagram requests go through
 * [AskCacheService] and the saved thread is restored when the panel opens.
 */
@Composable
fun AskFollowUpPanel(
    stem: String,
    solution: String,
    client: AiClient?,
    onDismiss: () -> Unit,
    repository: Repository? = null
) {
    // Steps of all parts flattened, each with its part label and a running number.
    val parts = remember(solution) { SolutionSteps.splitParts(solution) }
    // n counts across all parts, so the number is unique over the whole solution. For example, a
    // first part with 2 steps and a second with 3 gives numbers 1 to 5, and the second part's
    // first step gets 4 even if its own s.index is 1. This running number is what focusStep stores
    // and what reaches the prompts.
    val steps = remember(parts) {
        val flat = ArrayList<Triple<String, SolutionSteps.Step, Int>>()
        var n = 0
        parts.forEach { p -> p.steps.forEach { s -> n++; flat.add(Triple(p.label, s, n)) } }
        flat
    }
    // focus holds the exact text of the selected step or formula, and a blank value means nothing
    // is selected. focusStep holds the running number of the selected step, or of the step that
    // owns a selected formula.
    var focus by remember { mutableStateOf<String>("") }
    var focusStep by remember { mutableStateOf<Int?>(null) }
    var input by remember { mutableStateOf("") }
    // loading disables the send and diagram buttons and adds the status line to the thread.
    // drawing holds the label of the diagram being made, so the status line can name it.
    var loading by remember { mutableStateOf(false) }
    var drawing by remember { mutableStateOf<String?>(null) }
    // Holds user and AI messages in the order they were added; a snapshot list lets appends made
    // inside coroutines trigger recomposition.
    val thread = remember { mutableStateListOf<AskMessage>() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Sends the prompt as a single text message, with 4096 as the third argument. It uses the
    // parsed assistant content and falls back to the raw response when parsing gives null. It is
    // only called through the two caches and through draw, and each of those exists or goes on
    // only when client is non-null.
    val rawAsk: suspend (String) -> String = remember<suspend (String) -> String>(client) {
        val ask: suspend (String) -> String = { prompt: String ->
            val response = client!!.chat(listOf(ChatModels.text(prompt)), "", 4096)
            AiJson.parseAssistantContent(response) ?: response
        }
        ask
    }
    // Keyed on repository, client and stem, so a change to any of them builds a new service. The
    // history effect below also keys on this value, so it reruns too.
    val cache = remember(repository, client, stem) {
        if (repository != null && client != null) {
            AskCacheService(
                repo = repository,
                ask = { q -> AiHelpers.normalizeReply(AiHelpers.cleanMarkdown(rawAsk(q))) }
            )
        } else null
    }
    // Diagram answers skip cleanMarkdown/normalizeReply and are only cached
    // when they contain a figure.
    val diagramCache = remember(repository, client, stem) {
        // Line endings are normalised with "\r\n" first and a lone '\r' second, so "a\r\nb\rc"
        // becomes "a\nb\nc". The reverse order would turn each "\r\n" into two newlines.
        if (repository != null && client != null) {
            AskCacheService(
                repo = repository,
                ask = { q -> rawAsk(q).replace("\r\n", "\n").replace('\r', '\n').trim() },
                validateAnswer = { answer -> DiagramParser.hasFigure(answer) }
            )
        } else null
    }

    // Restore the saved thread for this question when the panel opens.
    LaunchedEffect(stem, cache) {
        // Restoring needs the text cache, so it needs both a repository and a client, plus a
        // non-blank stem.
        val c = cache ?: return@LaunchedEffect
        if (stem.isBlank()) return@LaunchedEffect
        // The thread is only replaced when the history is non-empty, so an empty history leaves
        // any messages already on screen.
        val saved = c.history(stem)
        if (saved.isNotEmpty()) {
            // Clearing first keeps a rerun of this effect, after a change of stem or cache, from
            // adding the saved turns a second time.
            thread.clear()
            // Diagram turns are stored under a prefixed key; show their button
            // label instead of the raw key.
            saved.forEach { entry ->
                val isDiag = entry.question.startsWith(DIAGRAM_KEY_PREFIX)
                // Diagram turns get their label from diagramLabelFromKey. Typed questions are
                // shown as they were stored.
                val label = if (isDiag) diagramLabelFromKey(entry.question)
                            else entry.question
                thread.add(AskMessage(true, label.trim()))
                // expectsDiagram marks restored diagram answers, so AskBubble can show the retry
                // hint when they contain no figure.
                thread.add(AskMessage(false, entry.answer, expectsDiagram = isDiag))
            }
        }
    }

    // Keep the latest message in view.
    LaunchedEffect(thread.size, loading) {
        // The effect is keyed on the thread size and on loading, so it also runs when loading
        // changes. It scrolls to the last message, not to the loading line that comes after it.
        if (thread.isNotEmpty()) listState.animateScrollToItem(thread.lastIndex)
    }

    Column(Modifier.fillMaxSize()) {
        // Header
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("追问 · 让 AI 讲这一步", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            if (repository != null) {
                Text(
                    "",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(6.dp))
            }
            IconButton(onClick = onDismiss) { Text("✕") }
        }

        // Without a client, the rest of the panel is still drawn. The send and diagram buttons are
        // disabled, and the quick prompts call ask, which returns at once.
        if (client == null) {
            Text(
                "还没配置 AI Key，去「我的 → 设置」填上后才能追问。",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The left column has a fixed 260dp width and scrolls on its own; the right column takes
        // the remaining width.
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // Left — clickable step cards; each step's formulas are indented below it.
            Column(
                modifier = Modifier
                    .width(260.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "① 选一处来问",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold
                )
                if (steps.isEmpty()) {
                    Text(
                        "这道题还没有解析，可直接在右边提问。",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // lastPart holds the label of the previous step, so a part header is drawn once
                // for each run of steps with the same label. A blank label never gets a header.
                // The value starts again at null on each recomposition.
                var lastPart: String? = null
                steps.forEach { (pl, s, n) ->
                    if (pl != lastPart && pl.isNotEmpty()) {
                        Text(
                            pl,
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    lastPart = pl
                    val label = "${s.index}"
                    // A step card counts as selected only when both the running number and the
                    // text match. Tapping a selected card clears both fields; tapping any other
                    // card sets focus to the step text and focusStep to its running number.
                    FragmentCard(
                        label, s.text, focusStep == n && focus == s.text, indented = false,
                        onClick = {
                            if (focusStep == n && focus == s.text) { focus = ""; focusStep = null }
                            else { focus = s.text; focusStep = n }
                        }
                    )
                    // Formula cards compare only the text with focus. Tapping one sets focusStep
                    // to the running number of the step that owns the formula, so a question about
                    // a formula still names its step.
                    s.formulas.forEach { f ->
                        FragmentCard(
                            null, f, focus == f, indented = true,
                            onClick = {
                                if (focus == f) { focus = ""; focusStep = null }
                                else { focus = f; focusStep = n }
                            }
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold
                )
                // Prompts about the focused fragment, or general ones when nothing is focused.
                if (focus.isNotBlank()) {
                    // QuickChip passes its own text as `it`, so the chip label itself becomes the
                    // question. Focus and focusStep are read when the chip is clicked.
                    QuickChip("为什么可以这样？", Modifier.fillMaxWidth()) {
                        ask(client, thread, scope, cache, stem, { loading = it }, focus, focusStep, it)
                    }
                    QuickChip("怎么想到的？", Modifier.fillMaxWidth()) {
                        ask(client, thread, scope, cache, stem, { loading = it }, focus, focusStep, it)
                    }
                } else {
                    QuickChip("整体思路是什么？", Modifier.fillMaxWidth()) {
                        ask(client, thread, scope, cache, stem, { loading = it }, focus, focusStep, it)
                    }
                    QuickChip("有没有更快的解法？", Modifier.fillMaxWidth()) {
                        ask(client, thread, scope, cache, stem, { loading = it }, focus, focusStep, it)
                    }
                }

                Spacer(Modifier.height(6.dp))
                Text(
                    "",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold
                )
                // chunked(2) turns the four entries into two rows of two. An odd count would leave
                // a last row with one button.
                DIAGRAM_ENTRIES.chunked(2).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each entry is split into kind, label and extra. All three are passed to
                        // draw, together with the current focus.
                        row.forEach { (kind, label, extra) ->
                            BrutalOutlinedButton(
                                onClick = {
                                    draw(
                                        client, thread, scope, stem, diagramCache, rawAsk,
                                        { loading = it }, { drawing = it }, focus, focusStep,
                                        kind, label, extra
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                enabled = client != null && !loading
                            ) { Text(label, style = MaterialTheme.typography.labelSmall) }
                        }
                        // The spacer takes the empty half, so a lone button keeps the same width
                        // as buttons in full rows.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }

                // Only shown while something is selected; tapping it clears focus and focusStep
                // together.
                if (focus.isNotBlank()) {
                    TextButton(
                        onClick = { focus = ""; focusStep = null },
                        content = { Text("清除选在草稿本") }
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.width(12.dp))

            // Right — chat thread + input
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Currently focused fragment.
                if (focus.isNotBlank()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.primaryContainer)
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Column {
                            // Shows the running number held in focusStep, not the step's own
                            // s.index, and shows nothing when focusStep is null.
                            val label = focusStep?.let { "$it" } ?: ""
                            Text(
                                label,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold
                            )
                            SmartLatexText(
                                focus,
                                modifier = Modifier.fillMaxWidth(),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }

                // weight(1f) gives the list all the height left over, which keeps the input row at
                // the bottom of the column.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (thread.isEmpty()) {
                        item {
                            Text(
                                "点左边的小节开始提问；下面的快捷问题或直接输入框可以触发。",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // Each message is found by its index in the thread, and the list follows
                    // additions to the snapshot list.
                    items(thread.size) { idx -> AskBubble(thread[idx]) }
                    if (loading) {
                        item {
                            // While drawing is set, the status names the diagram being made;
                            // otherwise it is the general thinking text.
                            val txt = if (drawing != null) "AI 正在画「${drawing}」…" else "AI 思考中…"
                            Text(
                                txt,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("在草稿本选段，或直接提个问题") },
                        maxLines = 3
                    )
                    // input is read for this call and then cleared in the same click, so the field
                    // empties while the reply is still on its way. A blank input makes ask return
                    // without adding anything.
                    BrutalButton(
                        onClick = { ask(client, thread, scope, cache, stem, { loading = it }, focus, focusStep, input); input = "" },
                        enabled = client != null && !loading,
                        content = { Text("发送") }
                    )
                }
            }
        }
    }
}

/**
 * A single clickable solution fragment.
 * [label] is the step number, or `null` for an embedded formula row.
 */
@Composable
private fun FragmentCard(
    label: String?,
    text: String,
    selected: Boolean,
    indented: Boolean = false,
    onClick: () -> Unit
) {
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer
             else MaterialTheme.colorScheme.surface
    val border = if (selected) MaterialTheme.colorScheme.primary else Color(0xFF4A4238)
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = if (indented) 16.dp else 0.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.5.dp, border, RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Column {
            if (label != null) {
                Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            }
            // Pure-math fragments use the larger body style.
            val segs = LatexSegmenter.split(text)
            // A fragment counts as pure math only if it splits into at least one segment and every
            // segment is math. For example, a single inline formula gets bodyMedium, while text
            // mixed with a formula gets bodySmall.
            val pureMath = segs.isNotEmpty() && segs.all { it is LatexSegmenter.Segment.Math }
            SmartLatexText(
                text,
                modifier = Modifier.fillMaxWidth(),
                style = if (pureMath) MaterialTheme.typography.bodyMedium
                        else MaterialTheme.typography.bodySmall,
                scale = 1.5f
            )
        }
    }
}


/**
 * Gives its own label to onClick, so the quick prompts in the panel can all use the same ask call
 * with `it`.
 */
@Composable
private fun QuickChip(text: String, modifier: Modifier = Modifier, onClick: (String) -> Unit) {
    BrutalOutlinedButton(
        onClick = { onClick(text) },
        modifier = modifier,
        content = { Text(text) }
    )
}

@Composable
private fun AskBubble(m: AskMessage) {
    val style = MaterialTheme.typography.bodyMedium
    // Parse diagram blocks once per message text.
    val blocks = remember(m.text) {
        // User messages are never parsed. For AI messages the parse is redone only when the text
        // changes.
        if (m.fromUser) emptyList() else DiagramParser.parseBlocks(m.text)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier
                .fillMaxWidth(0.95f)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (m.fromUser) MaterialTheme.colorScheme.secondaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Column(Modifier.fillMaxWidth()) {
                Text(
                    if (m.fromUser) "" else "",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(2.dp))
                // A user message is plain text. An AI message that gives no blocks is drawn as one
                // LaTeX text. Otherwise each text or figure block is drawn in order, with spacing
                // after each.
                if (m.fromUser) {
                    Text(m.text, style = style)
                } else if (blocks.isEmpty()) {
                    SmartLatexText(m.text, modifier = Modifier.fillMaxWidth(), style = style, scale = 1.45f)
                } else {
                    blocks.forEach { block ->
                        when (block) {
                            is DiagramSpec.Block.Text -> {
                                SmartLatexText(block.text, modifier = Modifier.fillMaxWidth(), style = style, scale = 1.45f)
                                Spacer(Modifier.height(6.dp))
                            }
                            is DiagramSpec.Block.Figure -> {
                                DiagramView(spec = block.spec, modifier = Modifier.fillMaxWidth())
                                Spacer(Modifier.height(6.dp))
                            }
                        }
                    }
                    // A diagram was requested but no figure could be parsed.
                    if (m.expectsDiagram && blocks.none { it is DiagramSpec.Block.Figure }) {
                        Text(
                            "AI 这次没按规范画图，可以再点一次试试。",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }
}


/**
 * Sends a typed or quick-prompt question about the current focus and adds the answer to the
 * thread. The trimmed question is added as a user message before the launch, so it shows while the
 * reply is pending. With a cache, the stem, focus, question, focusStep and
 * SolutionSteps::buildPrompt go to the cache, which builds the prompt from them. Without one, the
 * same prompt, chat call and cleanup as the cache's ask lambda are run here directly.
 */
private fun ask(
    client: AiClient?,
    thread: SnapshotStateList<AskMessage>,
    scope: CoroutineScope,
    cache: AskCacheService?,
    stem: String,
    setLoading: (Boolean) -> Unit,
    focus: String,
    focusStep: Int?,
    question: String
) {
    // An empty question sends nothing.
    if (client == null || question.isBlank()) return
    val q = question.trim()
    thread.add(AskMessage(true, q))
    scope.launch {
        setLoading(true)
        // Any exception becomes the reply text, so every user message started here is followed by
        // an AI bubble.
        val reply = try {
            if (cache != null) {
                cache.ask(stem, focus, question, focusStep, SolutionSteps::buildPrompt)
            } else {
                // No cache: call the AI directly.
                val prompt = SolutionSteps.buildPrompt(stem, focus, question, focusStep)
                val resp = client.chat(listOf(ChatModels.text(prompt)), "", 4096)
                val content = AiJson.parseAssistantContent(resp) ?: resp
                AiHelpers.normalizeReply(AiHelpers.cleanMarkdown(content))
            }
        } catch (e: Exception) {
            "${e.message}"
        }
        // Loading is turned off before the reply is added, on success and on failure alike.
        setLoading(false)
        thread.add(AskMessage(false, reply))
    }
}

/**
 * Requests a diagram of [kind] for the focused fragment; the reply is added to
 * the thread as a message that expects a figure.
 */
private fun draw(
    client: AiClient?,
    thread: SnapshotStateList<AskMessage>,
    scope: CoroutineScope,
    stem: String,
    cache: AskCacheService?,
    rawAsk: suspend (String) -> String,
    setLoading: (Boolean) -> Unit,
    setDrawing: (String?) -> Unit,
    focus: String,
    focusStep: Int?,
    kind: String,
    label: String,
    extra: String = ""
) {
    // Unlike ask, draw has no blank check, since the button label always gives the user message.
    if (client == null) return
    thread.add(AskMessage(true, label))
    scope.launch {
        setLoading(true)
        // setDrawing feeds the status line in the thread. It is reset to null together with
        // loading when the reply arrives.
        setDrawing(label)
        val raw = try {
            // The prompt is built once, before the cache call, and the cache's prompt lambda
            // ignores its four arguments and returns it. So a cache miss sends exactly this
            // prompt.
            val q = SolutionSteps.buildDiagramPrompt(stem, focus, kind, extra)
            if (cache != null) {
                // The cache key combines kind and extra; the prompt is built up front.
                cache.ask(stem, focus, "$DIAGRAM_KEY_PREFIX$kind\u0001$extra", focusStep) { _, _, _, _ -> q }
            } else {
                // Without a cache, the same line-ending cleanup as diagramCache is applied, but no
                // figure check is made.
                rawAsk(q).replace("\r\n", "\n").replace('\r', '\n').trim()
            }
        } catch (e: Exception) {
            "${e.message}"
        }
        setLoading(false)
        setDrawing(null)
        // expectsDiagram is set whatever came back, so a reply with no figure, including an error
        // message, can get the retry hint in AskBubble.
        thread.add(AskMessage(false, raw, expectsDiagram = true))
    }
}

/**
 * Each entry holds a kind, a label and an extra. The kind goes into the diagram prompt and the
 * cache key, the label is shown on the button and in the thread, and the extra text is passed to
 * buildDiagramPrompt.
 */
private val DIAGRAM_ENTRIES: List<Triple<String, String, String>> = listOf(
    Triple(
        "mindmap",
        "思维导图",
        "把这道题涉及的知识点/解题思路整理成层级结构"
    ),
    Triple(
        "flow",
        "解题流程图",
        "把解题步骤画成带判断分支的流程"
    ),
    Triple(
        "plot",
        "函数图像",
        "画出关键函数的图像，标出极值点/零点"
    ),
    Triple(
        "table",
        "对比表格",
        "把易混的方法/公式做成对比表"
    )
)

/**
 * Marks a stored question as a diagram request, and the restore effect tells them apart with
 * startsWith. The same character also separates kind from extra inside the key built by draw.
 */
private const val DIAGRAM_KEY_PREFIX = "\u0001"

// Maps a cached diagram question key back to its button label.
private fun diagramLabelFromKey(key: String): String {
    // removePrefix drops the marker, and substringBefore keeps everything up to the first
    // separator, or the whole rest when there is none.
    val kind = key.removePrefix(DIAGRAM_KEY_PREFIX).substringBefore('\u0001')
    // Returns the label of the first entry whose kind matches. When no entry has that kind, the
    // fallback after the Elvis operator is returned instead.
    return DIAGRAM_ENTRIES.firstOrNull { it.first == kind }?.second ?: ""
}
