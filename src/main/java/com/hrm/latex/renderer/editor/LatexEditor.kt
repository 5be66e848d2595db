/*
 * Builds an editor from two parts: a rendered LaTeX canvas, and below it a BasicTextField that
 * captures keyboard input and can be shown or made invisible. Edits from the text field go into
 * EditorState through updateText, moveCursorTo and navigateToNextSlot, and the field's buffer is
 * then rebuilt from EditorState so the two stay in step. The canvas reports padding through
 * onRenderInfoChanged into the renderInfo state. Tap hit-testing and overlay drawing use that
 * padding with editorState.layoutMap and CursorCalculator to map between pixels and source
 * offsets. A keyed LaunchedEffect drives the cursor blink.
 */
package com.hrm.latex.renderer.editor

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hrm.latex.renderer.EditorRenderInfo
import com.hrm.latex.parser.model.SourceRange
import com.hrm.latex.renderer.LatexEditorCanvas
import com.hrm.latex.renderer.model.LatexConfig
import kotlinx.coroutines.delay

/**
 * LaTeX 所见即所得编辑器。
 *
 * 组件结构：
 * - 上方区域：渲染画布（显示实时渲染结果）
 * - 下方区域：输入框（接收键盘输入，内容与渲染画布联动）
 *
 * 此组件是一个 Composable 函数，必须在 @Composable 上下文中调用。
 *
 * 使用示例：
 * ```kotlin
 * val state = rememberEditorState(initialText = """\frac{\square}{\square}""")
 * LatexEditor(editorState = state)
 * ```
 *
 * @param editorState 编辑器状态管理实例
 * @param modifier 布局修饰符
 * @param config 渲染配置
 * @param isDarkTheme 是否暗色主题
 * @param cursorColor 光标颜色
 * @param selectionColor 选区高亮色
 * @param showSourceText 是否显示源码输入框
 */
@Composable
fun LatexEditor(
    editorState: EditorState,
    modifier: Modifier = Modifier,
    config: LatexConfig = LatexConfig(),
    isDarkTheme: Boolean = false,
    cursorColor: Color = MaterialTheme.colorScheme.primary,
    selectionColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f),
    showSourceText: Boolean = false
) {
    // The tap handler and the text field share this requester, so a tap on the canvas moves
    // keyboard focus into the text field.
    val focusRequester = remember { FocusRequester() }

    // 最近一次渲染产生的信息
    var renderInfo by remember { mutableStateOf<EditorRenderInfo?>(null) }

    // 是否拥有焦点
    var isFocused by remember { mutableStateOf(false) }

    // 光标闪烁可见性
    var cursorVisible by remember { mutableStateOf(false) }
    // The effect restarts on every focus, cursor or text change, so the cursor shows solid right
    // after each edit or move. The endless loop stops only when a key change or leaving
    // composition cancels the effect.
    LaunchedEffect(isFocused, editorState.cursorOffset, editorState.text) {
        if (isFocused) {
            cursorVisible = true
            while (true) {
                // The visibility flips every 530 ms while focused.
                delay(530)
                cursorVisible = !cursorVisible
            }
        } else {
            cursorVisible = false
        }
    }

    // TextFieldValue 用于处理键盘输入
    var textFieldValue by remember(editorState.text, editorState.cursorOffset) {
        // The remember is keyed on text and cursor offset, so a change made outside the field,
        // such as a tap moving the cursor, recreates the buffer. The selection is always collapsed
        // to the cursor.
        mutableStateOf(
            TextFieldValue(
                text = editorState.text,
                selection = TextRange(editorState.cursorOffset)
            )
        )
    }

    // Until the canvas first reports render info, taps and the overlay do nothing.
    Column(modifier = modifier) {
        // ═══ 上方区域：渲染画布（自适应内容高度） ═══
        val currentRenderInfo = renderInfo
        // pointerInput is keyed on the render-info snapshot, so the gesture detector restarts when
        // new info arrives. The handler still reads the live renderInfo state and returns while it
        // is null.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                .padding(4.dp)
                .pointerInput(currentRenderInfo) {
                    detectTapGestures { offset ->
                        val info = renderInfo ?: return@detectTapGestures
                        // Converts the tap position into a source offset, taking the canvas
                        // padding and the current text length into account.
                        val sourceOffset = CursorCalculator.hitTestToOffset(
                            x = offset.x,
                            y = offset.y,
                            layoutMap = editorState.layoutMap,
                            horizontalPadding = info.horizontalPadding,
                            verticalPadding = info.verticalPadding,
                            totalLength = editorState.text.length
                        )
                        editorState.moveCursorTo(sourceOffset)
                        // Without this, a tap would move the cursor but typing would not reach the
                        // field.
                        focusRequester.requestFocus()
                    }
                }
        ) {
            // The overlay lambda runs in the canvas draw scope and reads renderInfo and
            // cursorVisible, so blink toggles and new render info redraw the cursor.
            LatexEditorCanvas(
                children = editorState.document.children,
                config = config,
                isDarkTheme = isDarkTheme,
                layoutMap = editorState.layoutMap,
                onRenderInfoChanged = { renderInfo = it },
                overlay = {
                    drawEditorOverlay(
                        drawScope = this,
                        editorState = editorState,
                        renderInfo = renderInfo,
                        cursorVisible = cursorVisible,
                        cursorColor = cursorColor,
                        selectionColor = selectionColor
                    )
                }
            )
        }

        // ═══ 下方区域：输入框（可选显示） ═══
        BasicTextField(
            value = textFieldValue,
            onValueChange = { newValue ->
                val oldText = textFieldValue.text
                if (newValue.text != oldText) {
                    // 检测是否是换行输入（Enter 键触发的新增 \n）
                    val hasNewLine = newValue.text.length == oldText.length + 1 &&
                            newValue.text.contains('\n') &&
                            !oldText.contains('\n')
                    // Enter is detected when the text grows by exactly one character, now contains
                    // '\n', and held none before: "a+b" becoming "a+\nb" (3 to 4 characters)
                    // counts. If navigateToNextSlot returns false, the newline falls through and
                    // is stripped below.
                    if (hasNewLine && editorState.navigateToNextSlot()) {
                        // 换行被拦截，跳转到下一个 □
                        textFieldValue = TextFieldValue(
                            text = editorState.text,
                            selection = TextRange(editorState.cursorOffset)
                        )
                        // The early return skips the cursor sync below, because navigateToNextSlot
                        // has already placed the cursor.
                        return@BasicTextField
                    }
                    // 内容变化 → 过滤换行符后更新状态管理器
                    val cleaned = newValue.text.replace("\n", "")
                    // This check stops a change that was only a stripped newline from reaching
                    // updateText.
                    if (cleaned != oldText) {
                        editorState.updateText(cleaned)
                    }
                }
                // 光标位置变化 → 同步到状态管理器（按去掉换行后的文本计位置）
                val newCursor = newValue.selection.start - newValue.text.take(newValue.selection.start).count { it == '\n' }
                if (newCursor != editorState.cursorOffset) {
                    // The cursor is counted in newline-free text: in "ab\nc" with selection start
                    // 4, take(4) holds one '\n', so the cursor becomes 3 in "abc".
                    editorState.moveCursorTo(newCursor)
                }
                // 用 editorState 的最终状态重建 textFieldValue
                // （cleaned 可能与输入不同，需保持内部缓冲区和 editorState 一致）
                textFieldValue = TextFieldValue(
                    text = editorState.text,
                    selection = TextRange(editorState.cursorOffset)
                )
            },
            modifier = Modifier
                .focusRequester(focusRequester)
                .onFocusChanged { isFocused = it.isFocused }
                .fillMaxWidth()
                .heightIn(min = if (showSourceText) 40.dp else 1.dp)
                .then(
                    if (showSourceText)
                        Modifier
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.outlineVariant,
                                RoundedCornerShape(4.dp)
                            )
                            .padding(8.dp)
                    else
                        Modifier.padding(0.dp)
                ),
            textStyle = if (showSourceText) {
                // This is the visible source style, used when showSourceText is true.
                TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp
                )
            } else {
                // In hidden mode, transparent 1sp text and a 1dp minimum height keep the field
                // laid out and focusable while the canvas serves as the visible editor.
                TextStyle(
                    color = Color.Transparent,
                    fontSize = 1.sp
                )
            },
            cursorBrush = if (showSourceText) {
                // A visible caret is shown only when the source text is displayed.
                SolidColor(MaterialTheme.colorScheme.primary)
            } else {
                // The caret is hidden so only the overlay cursor drawn on the canvas shows.
                SolidColor(Color.Transparent)
            }
        )
    }
}

/**
 * 在编辑器画布上绘制光标和选区高亮。
 */
private fun drawEditorOverlay(
    drawScope: DrawScope,
    editorState: EditorState,
    renderInfo: EditorRenderInfo?,
    cursorVisible: Boolean,
    cursorColor: Color,
    selectionColor: Color
) {
    // Nothing is drawn until the canvas has reported its padding.
    val info = renderInfo ?: return

    // 绘制选区高亮
    editorState.selection?.let { range ->
        drawSelectionHighlight(drawScope, range, editorState, info, selectionColor)
    }

    // 绘制光标
    if (cursorVisible && editorState.parseSuccess) {
        // The cursor needs a successful parse and the visible blink phase, while the selection
        // above is drawn without checking parseSuccess.
        val cursorInfo = CursorCalculator.calculate(
            cursorOffset = editorState.cursorOffset,
            layoutMap = editorState.layoutMap,
            horizontalPadding = info.horizontalPadding,
            verticalPadding = info.verticalPadding
        )
        // When no position is found for the offset, the cursor is skipped for this frame.
        if (cursorInfo != null) {
            // The cursor is a 2px vertical stroke from the top of the cursor box down by its
            // height.
            drawScope.drawLine(
                color = cursorColor,
                start = Offset(cursorInfo.x, cursorInfo.y),
                end = Offset(cursorInfo.x, cursorInfo.y + cursorInfo.height),
                strokeWidth = 2f
            )
        }
    }
}

/**
 * 绘制选区高亮矩形。
 */
private fun drawSelectionHighlight(
    drawScope: DrawScope,
    selection: IntRange,
    editorState: EditorState,
    info: EditorRenderInfo,
    selectionColor: Color
) {
    // The IntRange is inclusive, so its last index is turned into an exclusive end: 2..4 becomes
    // start 2, end 5.
    val start = selection.first
    val end = selection.last + 1
    // Fetches the layout entries whose source ranges intersect the selection.
    val affectedNodes = editorState.layoutMap.entriesInRange(
        SourceRange(start, end)
    )

    for (entry in affectedNodes) {
        // Entries without a source range cannot be placed and are skipped.
        val nodeRange = entry.node.sourceRange ?: continue
        val overlapStart = maxOf(start, nodeRange.start)
        val overlapEnd = minOf(end, nodeRange.end)
        // Only a non-empty overlap between the selection and the node is highlighted.
        if (overlapStart < overlapEnd) {
            // 计算高亮矩形的 X 位置
            val startRatio = if (nodeRange.length > 0)
                (overlapStart - nodeRange.start).toFloat() / nodeRange.length else 0f
            // The node's width is split in proportion to its characters. For a node spanning 10 to
            // 20 with width 100 and selection 12 to 15, the ratios are 0.2 and 0.5, so the
            // rectangle runs from relX+20 to relX+50.
            val endRatio = if (nodeRange.length > 0)
                (overlapEnd - nodeRange.start).toFloat() / nodeRange.length else 1f

            // Adding the padding turns layout-relative positions into canvas coordinates, matching
            // the cursor drawing.
            val left = entry.relX + entry.width * startRatio + info.horizontalPadding
            val right = entry.relX + entry.width * endRatio + info.horizontalPadding
            val top = entry.relY + info.verticalPadding
            val height = entry.height

            // Each overlapping node gets its own rectangle, so a selection spanning several nodes
            // shows as several pieces.
            drawScope.drawRect(
                color = selectionColor,
                topLeft = Offset(left, top),
                size = Size(right - left, height)
            )
        }
    }
}

/**
 * 创建并记住一个 [EditorState] 实例。
 *
 * @param initialText 初始 LaTeX 文本
 */
@Composable
fun rememberEditorState(initialText: String = ""): EditorState {
    // remember has no key, so initialText is read only on first composition and later values are
    // ignored.
    return remember { EditorState(initialText) }
}
