/*
 * Builds a scratch-ink layer over a screen. A Box holds the content, and while the DraftController
 * reports open it stacks a Canvas of saved and live strokes and a draggable tool dock on top.
 * Input goes to draftInkInputLoop, which reads the dock's bounds so it can skip presses on the
 * dock. moveDock and the dock's onSizeChanged keep those bounds in step with the dock rectangle.
 * InkPreview reuses the same path and paint helpers for a read-only, shrink-to-fit view.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.brasania.rescuer.domain.DraftInk
import com.brasania.rescuer.domain.InkPoint
import com.brasania.rescuer.domain.InkStroke
import com.brasania.rescuer.domain.InkTool
import com.brasania.rescuer.domain.EraserMode
import java.util.UUID
import kotlin.math.roundToInt

/** Draft base of one question, the same "q_<id>" that PracticeNavState.resolveDraftBase gives. */
fun draftPageKeyForQuestion(questionId: Long): String = "q_$questionId"

/** A fresh draft base for one exam sitting. */
fun newExamDraftKey(): String = "exam_${UUID.randomUUID()}"

/**
 * Swatch order in the dock: the default pen colour first, the default highlighter colour last, and
 * three fixed colours between.
 */
private val DRAFT_COLORS = listOf(DraftInk.DEFAULT_PEN_COLOR_ARGB, 0xFFD32F2F.toInt(), 0xFF1565C0.toInt(), 0xFF2E7D32.toInt(), DraftInk.DEFAULT_HIGHLIGHT_COLOR_ARGB)

/**
 * Moves the dock by [offset], kept inside left..right × top..bottom, and hands its new bounds to
 * [dockBounds], where the ink input skips presses.
 */
internal fun moveDock(
    dock: MutableState<Rect>, left: Float, top: Float, right: Float, bottom: Float,
    dockBounds: MutableState<Rect?>, offset: Offset,
) {
    // Each axis is clamped to the far edge first and the near edge second, so a dock wider or
    // taller than the span is pinned to left or top. Example: left 0, right 100, width 30, r.left
    // 60, offset.x 20 gives 80, which is cut to 70. With width 120 the far limit is -20, and the
    // near limit lifts the result to 0.
    val r = dock.value
    val x = (r.left + offset.x).coerceAtMost(right - r.width).coerceAtLeast(left)
    val y = (r.top + offset.y).coerceAtMost(bottom - r.height).coerceAtLeast(top)
    dock.value = Rect(Offset(x, y), r.size)
    // Publishing the new rect moves the ink input's skip area along with the dock; without it,
    // presses would still be skipped at the old spot.
    dockBounds.value = dock.value
}

/**
 * The draft layer over [content]. While the draft is open, its ink is drawn over the content and
 * stylus input (and finger input once 手指书写 is on) draws into [draft]; other touches reach the
 * content. [inset] keeps the draft's own buttons above the bottom navigation.
 */
@Composable
fun DraftHost(draft: DraftController, inset: Dp, content: @Composable () -> Unit) {
    DisposableEffect(draft) { DraftHostDisposable(this, draft) }
    val layer = remember { mutableStateOf(Rect.Zero) }
    // The dock starts 24 px from the top-left with zero size; DraftDock fills in the real size
    // once the bar is measured.
    val dock = remember { mutableStateOf(Rect(Offset(24f, 24f), Size.Zero)) }
    val dockBounds = remember { mutableStateOf<Rect?>(null) }
    val pendingSync = remember { mutableStateOf<Int?>(null) }
    val insetPx = with(LocalDensity.current) { inset.toPx() }
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { layer.value = Rect(Offset.Zero, it.toSize()); draft.setViewport(it.toSize()) }
            // The Initial pass of the loop sees presses before the content does.
            .pointerInput(draft, draft.isOpen) {
                // dockBounds is passed as a lambda because this block is not keyed on it, so the
                // running loop reads the dock's current bounds on each press. Keying on isOpen
                // restarts the block when the draft closes, and then it runs nothing.
                if (draft.isOpen) awaitPointerEventScope { draftInkInputLoop(draft, { dockBounds.value }, DraftInk.ERASER_RADIUS_PX) }
            }
    ) {
        content()
        if (draft.isOpen) {
            // Paths are rebuilt only when the strokes value changes, not on every draw, and
            // rendered[i] lines up with draft.strokes[i].
            val rendered = remember(draft.strokes) { draft.strokes.map { renderedInk(it) } }
            Canvas(Modifier.matchParentSize().clipToBounds()) {
                // Scale applies before translate, so a stroke point p lands at viewOffset + p ×
                // viewScale: with offset (10, 0) and scale 2, the point (5, 5) draws at (20, 10).
                withTransform({
                    translate(draft.viewOffset.x, draft.viewOffset.y)
                    scale(draft.viewScale, draft.viewScale, Offset.Zero)
                }) {
                    rendered.forEachIndexed { i, ink -> drawInk(ink, draft.strokes[i].width, draft.inkAlpha) }
                    if (draft.live.isNotEmpty()) {
                        drawInk(RenderedInk(pathOf(draft.live), draft.colorArgb, draft.tool), draft.widthDp, draft.inkAlpha)
                    }
                }
                // This is drawn outside the transform, so the eraser ring stays in screen pixels
                // at the radius the input loop is given, whatever the zoom.
                draft.eraserAt?.let { drawCircle(Color.Gray, DraftInk.ERASER_RADIUS_PX, it, style = Stroke(2f)) }
            }
            DraftDock(draft, dock, dockBounds, pendingSync, layer.value, insetPx)
        } else {
            // While closed, this button is the only draft UI, lifted by inset above the bottom
            // navigation.
            TextButton(
                onClick = { draft.toggleOpen() },
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 12.dp + inset),
            ) { Text("草稿") }
        }
    }
}

/**
 * The tool bar is placed at dock's top-left. Its measured size is written back into dock and
 * dockBounds, so drag clamping and the ink input's skip area match the bar as it is laid out.
 */
@Composable
private fun DraftDock(
    draft: DraftController, dock: MutableState<Rect>, dockBounds: MutableState<Rect?>,
    pendingSync: MutableState<Int?>, layer: Rect, insetPx: Float,
) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        tonalElevation = 6.dp,
        modifier = Modifier
            .offset { IntOffset(dock.value.left.roundToInt(), dock.value.top.roundToInt()) }
            .onSizeChanged { dock.value = Rect(dock.value.topLeft, it.toSize()); dockBounds.value = dock.value },
    ) {
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Keyed on layer and insetPx, so a resize or a new inset restarts the drag detector
            // with fresh limits. The bottom limit is raised by insetPx.
            Text("⠿", Modifier.padding(horizontal = 8.dp).pointerInput(layer, insetPx) {
                detectDragGestures { change, drag ->
                    change.consume()
                    DockDragHandler(dock, layer.left, layer.top, layer.right, layer.bottom - insetPx, dockBounds).invoke(drag)
                }
            })
            ToolButton(draft, InkTool.PEN, "笔")
            ToolButton(draft, InkTool.HIGHLIGHTER, "荧光笔")
            // A second tap on the eraser switches between whole strokes and pixels.
            TextButton(onClick = {
                if (draft.tool == InkTool.ERASER) {
                    // The mode only flips when the eraser is already the tool; the first tap just
                    // selects it in its last mode.
                    draft.eraserMode = if (draft.eraserMode == EraserMode.STROKE) EraserMode.PIXEL else EraserMode.STROKE
                } else draft.tool = InkTool.ERASER
            }) { Text(if (draft.eraserMode == EraserMode.STROKE) "橡皮(整笔)" else "橡皮(局部)", style = toolStyle(draft.tool == InkTool.ERASER)) }
            // There is one swatch per DRAFT_COLORS entry, and its border thickens only on an exact
            // ARGB match with draft.colorArgb.
            DRAFT_COLORS.forEach { argb ->
                Box(
                    Modifier.padding(3.dp).size(22.dp).background(Color(argb), RoundedCornerShape(11.dp))
                        .border(if (draft.colorArgb == argb) 3.dp else 1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(11.dp))
                        .pointerInput(argb, DraftLayerColorPickerTapHandler(null, argb, draft, pendingSync))
                )
            }
            TextButton(onClick = { draft.setWidth(draft.widthDp - 1f) }) { Text("细") }
            TextButton(onClick = { draft.setWidth(draft.widthDp + 1f) }) { Text("粗") }
            TextButton(onClick = { draft.undo() }, enabled = draft.undoDepth > 0) { Text("撤销") }
            TextButton(onClick = { draft.redo() }, enabled = draft.redoDepth > 0) { Text("重做") }
            TextButton(onClick = { draft.fingerPassthrough = !draft.fingerPassthrough }) {
                Text(if (draft.fingerPassthrough) "手指书写：关" else "手指书写：开")
            }
            TextButton(onClick = { draft.goToPage(draft.pageIndex - 1) }, enabled = draft.pageIndex > 0) { Text("‹") }
            Text("${draft.pageIndex + 1}/${draft.pageCount}")
            // Past the last page this appends a new one.
            TextButton(onClick = { draft.goToPage(draft.pageIndex + 1) }) { Text("›") }
            TextButton(onClick = { draft.clearPage() }) { Text("清空") }
            TextButton(onClick = { draft.toggleOpen() }) { Text("收起") }
        }
    }
}

@Composable
private fun ToolButton(draft: DraftController, tool: InkTool, label: String) {
    TextButton(onClick = { draft.tool = tool }) { Text(label, style = toolStyle(draft.tool == tool)) }
}

@Composable
private fun toolStyle(selected: Boolean) =
    if (selected) MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    else MaterialTheme.typography.labelLarge

/** Read-only drawing of saved strokes, shrunk to fit when they reach past the box. */
@Composable
fun InkPreview(strokes: List<InkStroke>, modifier: Modifier = Modifier) {
    val rendered = remember(strokes) { strokes.map { renderedInk(it) } }
    Canvas(modifier.clipToBounds()) {
        val pts = strokes.flatMap { it.points }
        val maxX = pts.maxOfOrNull { it.x } ?: 0f
        val maxY = pts.maxOfOrNull { it.y } ?: 0f
        // k only shrinks, never enlarges, and it scales from the origin, so only the largest x and
        // y matter. Example: a 200 × 100 box with maxX 400 and maxY 50 gives min(1, 0.5, 2) = 0.5;
        // with no points, k is 1. Stroke width is not counted, so ink at the far edge can still be
        // clipped.
        val k = minOf(1f, if (maxX > 0f) size.width / maxX else 1f, if (maxY > 0f) size.height / maxY else 1f)
        withTransform({ scale(k, k, Offset.Zero) }) {
            rendered.forEachIndexed { i, ink -> drawInk(ink, strokes[i].width, 1f) }
        }
    }
}

private fun renderedInk(s: InkStroke) = RenderedInk(pathOf(s.points), s.color, s.tool)

private fun pathOf(points: List<InkPoint>) = Path().apply {
    points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
    // A single point still shows as a dot.
    if (points.size == 1) lineTo(points[0].x + 0.1f, points[0].y)
}

/**
 * Highlighter ink is widened by HIGHLIGHTER_SCALE and faded by HIGHLIGHTER_ALPHA on top of the
 * caller's alpha. Round caps and joins are what turn the 0.1 px single-point path into a visible
 * dot.
 */
private fun DrawScope.drawInk(ink: RenderedInk, widthDp: Float, alpha: Float) {
    val highlight = ink.tool == InkTool.HIGHLIGHTER
    val w = widthDp.dp.toPx() * (if (highlight) DraftInk.HIGHLIGHTER_SCALE else 1f)
    drawPath(
        ink.path, Color(ink.color),
        alpha = alpha * (if (highlight) DraftInk.HIGHLIGHTER_ALPHA else 1f),
        style = Stroke(w, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
