/*
 * Renders a DiagramSpec as a built-in graphic by dispatching each variant to its own renderer:
 * mind map, flow chart, function plot or table. Each renderer except an empty table wraps its
 * content in DiagramFrame, a titled, bordered card. Mind maps recurse with cumulative indentation,
 * flow charts stack boxes with arrows between them, and plots sample compiled expressions and draw
 * them on a Canvas whose y range is symmetric about zero. Text goes through SmartLatexText with
 * sizes from nodeStyle; ink colours are fixed constants, while fills and accents come from
 * MaterialTheme.
 */
package com.brasania.rescuer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brasania.rescuer.domain.DiagramSpec
import com.brasania.rescuer.domain.ExprEval

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round

/**
 * 把结构化 [DiagramSpec] 画成内置图形；函数图像和流程图箭头用 Canvas 绘制。
 */
@Composable
fun DiagramView(spec: DiagramSpec, modifier: Modifier = Modifier) {
    // Each branch passes the caller's modifier through to the renderer, which hands it to
    // DiagramFrame, so it is applied before the frame's own width, background and padding.
    when (spec) {
        is DiagramSpec.MindMap -> MindMapView(spec, modifier)
        is DiagramSpec.Flow -> FlowView(spec, modifier)
        is DiagramSpec.Plot -> PlotView(spec, modifier)
        is DiagramSpec.Table -> TableView(spec, modifier)
    }
}

/* ---------------- 公共外框 + 标题 ---------------- */

// 固定墨线色，不随明/暗主题变化。
private val DiagramInk = Color(0xFF4A4238)
/**
 * A lighter ink used for arrows, bullet dots, table and chip borders, and the point-label text.
 */
private val DiagramLine = Color(0xFF9A9083)

// 函数曲线的采样段数。
private const val CURVE_SAMPLES = 72

@Composable
private fun DiagramFrame(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The modifier order puts background and border before padding, so the 10dp padding sits
    // inside the border rather than outside it.
    Column(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
            .border(1.5.dp, DiagramInk, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        // Header: a 7dp square in the primary colour, then the title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(7.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)),
            )
            Spacer(Modifier.width(6.dp))
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * Line height is 1.35 times the font size, so 13sp text gets a 17.55sp line. Non-bold text uses
 * Medium rather than Normal weight. The function is composable because it reads MaterialTheme.
 */
@Composable
private fun nodeStyle(size: Int = 13, bold: Boolean = false): TextStyle =
    MaterialTheme.typography.bodyMedium.copy(
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
        lineHeight = (size * 1.35f).sp,
    )

/* ---------------- 思维导图 ---------------- */

@Composable
fun MindMapView(map: DiagramSpec.MindMap, modifier: Modifier = Modifier) {
    DiagramFrame("思维导图", modifier) {
        // Recursion starts at depth 0, which MindMapRow treats as the root.
        Column { MindMapRow(map.root, depth = 0) }
    }
}

@Composable
private fun MindMapRow(node: DiagramSpec.MindNode, depth: Int) {
    // The root gets the primary colour, a larger 9dp marker and a 15sp title. Titles at depth 0
    // and depth 1 are bold.
    val root = depth == 0
    val color = if (root) MaterialTheme.colorScheme.primary else DiagramLine
    // Indentation is cumulative because each child Column sits inside its parent's: depth 1 is at
    // 12dp, depth 2 at 12+24=36dp, and depth d at 12·d(d+1)/2 dp.
    Column(Modifier.padding(start = (depth * 12).dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .padding(top = if (root) 5.dp else 4.dp)
                    .size(if (root) 9.dp else 6.dp)
                    .background(color, RoundedCornerShape(if (root) 2.dp else 3.dp)),
            )
            Spacer(Modifier.width(7.dp))
            SmartLatexText(node.title, style = nodeStyle(if (root) 15 else 13, bold = root || depth == 1), scale = 1.5f)
        }
        node.bullets.forEach { b ->
            // 以两空格开头的条目视作子条目：缩进更深、字号更小。
            val sub = b.startsWith("  ")
            val text = b.trim()
            // Top-level bullets start 14dp in and sub-items 26dp, relative to the node's own
            // indent.
            Row(Modifier.padding(start = ((if (sub) 12 else 0) + 14).dp, top = 3.dp), verticalAlignment = Alignment.Top) {
                Text("·", color = DiagramLine, style = nodeStyle(13))
                Spacer(Modifier.width(6.dp))
                SmartLatexText(text, style = nodeStyle(if (sub) 12 else 13), scale = 1.5f)
            }
        }
        // The gap is wider when children follow, separating this node's bullets from the nested
        // rows.
        Spacer(Modifier.height(if (node.children.isEmpty()) 3.dp else 5.dp))
        node.children.forEach { MindMapRow(it, depth + 1) }
    }
}

/* ---------------- 解题流程图 ---------------- */

@Composable
fun FlowView(flow: DiagramSpec.Flow, modifier: Modifier = Modifier) {
    DiagramFrame("解题流程", modifier) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // n nodes get n−1 arrows, with none after the last. An empty node list leaves only the
            // frame title.
            flow.nodes.forEachIndexed { i, node ->
                FlowNodeBox(node)
                if (i < flow.nodes.size - 1) FlowArrow()
            }
        }
    }
}

@Composable
private fun FlowNodeBox(node: DiagramSpec.FlowNode) {
    // 配色：起止=tertiary 色、判断=次级容器色、步骤=卡片底色。
    val bg = when (node.type) {
        DiagramSpec.FlowType.TERMINAL -> MaterialTheme.colorScheme.tertiary
        DiagramSpec.FlowType.DECISION -> MaterialTheme.colorScheme.secondaryContainer
        DiagramSpec.FlowType.STEP -> MaterialTheme.colorScheme.surface
    }
    // Step text is regular weight; terminal and decision text is bold.
    val isStep = node.type == DiagramSpec.FlowType.STEP
    // 形状：起止=胶囊、步骤=圆角矩形、判断=小圆角矩形。
    val shape = when (node.type) {
        // RoundedCornerShape(50) takes a percentage, so half the height rounds each end into a
        // pill.
        DiagramSpec.FlowType.TERMINAL -> RoundedCornerShape(50)
        DiagramSpec.FlowType.DECISION -> RoundedCornerShape(6.dp)
        DiagramSpec.FlowType.STEP -> RoundedCornerShape(8.dp)
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(bg, shape)
                .border(1.5.dp, DiagramInk, shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                SmartLatexText(node.text, style = nodeStyle(13, bold = !isStep), scale = 1.5f)
                // The chip row appears only when at least one branch has text, and each chip is
                // shown independently of the other.
                if (node.branchYes.isNotEmpty() || node.branchNo.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        if (node.branchYes.isNotEmpty()) BranchChip("是", node.branchYes)
                        if (node.branchNo.isNotEmpty()) BranchChip("否", node.branchNo)
                    }
                }
            }
        }
    }
}

@Composable
private fun BranchChip(label: String, text: String) {
    // A label in the primary colour, such as the yes or no marker, followed by the branch text,
    // inside a bordered surfaceVariant pill.
    Row(
        Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
            .border(1.dp, DiagramLine, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = MaterialTheme.colorScheme.primary, style = nodeStyle(11, bold = true))
        Spacer(Modifier.width(4.dp))
        SmartLatexText(text, style = nodeStyle(11), scale = 1.4f)
    }
}

@Composable
private fun FlowArrow() {
    // 节点间的向下细实线箭头。
    Canvas(Modifier.width(14.dp).height(20.dp)) {
        val cx = size.width / 2f
        // The shaft runs from the top to 6px above the bottom, so it meets the chevron drawn below
        // it.
        drawLine(DiagramLine, Offset(cx, 0f), Offset(cx, size.height - 6f), strokeWidth = 1.5.dp.toPx())
        // An open chevron with its tip 1dp above the bottom and its wings 4dp to each side and 6dp
        // higher. It is stroked, not filled.
        val arrow = Path().apply {
            moveTo(cx - 4.dp.toPx(), size.height - 7.dp.toPx())
            lineTo(cx, size.height - 1.dp.toPx())
            lineTo(cx + 4.dp.toPx(), size.height - 7.dp.toPx())
        }
        drawPath(arrow, DiagramLine, style = Stroke(width = 1.8.dp.toPx()))
    }
}

/* ---------------- 对比表格 ---------------- */

@Composable
fun TableView(table: DiagramSpec.Table, modifier: Modifier = Modifier) {
    // An empty header suppresses the whole table, frame included, and any rows are ignored.
    if (table.header.isEmpty()) return
    DiagramFrame("对比表格", modifier) {
        Column(Modifier.fillMaxWidth()) {
            TableRow(table.header, header = true)
            table.rows.forEach { TableRow(it, header = false) }
        }
    }
}

@Composable
private fun TableRow(cells: List<String>, header: Boolean) {
    // Every cell has weight 1, so a row's cells split the width equally. A 2-cell row gives halves
    // and a 3-cell row gives thirds, so columns line up only when rows have equal cell counts.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        cells.forEach { cell ->
            Box(
                Modifier
                    .weight(1f)
                    .background(if (header) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
                    .border(0.8.dp, DiagramLine)
                    .padding(horizontal = 7.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // 单元格内容可含公式，用 SmartLatexText 渲染。
                SmartLatexText(cell, style = nodeStyle(12, bold = header), scale = 1.45f)
            }
        }
    }
}

/* ---------------- 函数图像（内置 Canvas）---------------- */

@Composable
fun PlotView(plot: DiagramSpec.Plot, modifier: Modifier = Modifier) {
    // Colours are resolved here in composition because drawPlot runs in a DrawScope, where
    // MaterialTheme cannot be read.
    val gridColor = Color(0x22000000)
    val axisColor = DiagramInk
    val curveColor = MaterialTheme.colorScheme.primary
    val pointColor = MaterialTheme.colorScheme.secondary
    val labelStyle = nodeStyle(11)

    DiagramFrame("函数图像", modifier) {
        Column {
            // The Canvas height is fixed at 200dp and its width follows the frame.
            Canvas(modifier = Modifier.fillMaxWidth().height(200.dp)) {
                drawPlot(plot, axisColor, gridColor, curveColor, pointColor)
            }
            Spacer(Modifier.height(7.dp))
            if (plot.caption.isNotBlank()) SmartLatexText(plot.caption, style = labelStyle, scale = 1.4f)
            // Each curve's expression string is printed as its own line, whether or not it
            // compiled.
            plot.curves.forEach { SmartLatexText(it, style = labelStyle, scale = 1.4f) }
            if (plot.points.isNotEmpty()) {
                // Only labelled points are listed in text; unlabelled points are still drawn on
                // the canvas.
                val tag = plot.points.filter { it.label.isNotBlank() }
                if (tag.isNotEmpty()) {
                    // Coordinates within 0.001 of the nearest integer print as integers:
                    // -1.0004 shows as "-1" and 2.9996 as "3", while 2.5 shows as "2.50". Decimals follow the
                    // default locale's separator.
                    Text(
                        tag.joinToString("  ") { "${it.label}(${fmt(it.x)}, ${fmt(it.y)})" },
                        color = DiagramLine, style = labelStyle, modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
    }
}

private fun DrawScope.drawPlot(
    plot: DiagramSpec.Plot,
    axisColor: Color,
    gridColor: Color,
    curveColor: Color,
    pointColor: Color,
) {
    val w = size.width
    val h = size.height
    // A reversed or empty x range is replaced by a span of 1 starting at xMin, so xMin=xMax=2
    // gives [2,3]. This keeps the divisor in xToPx non-zero.
    val xMaxRaw = if (plot.xMax > plot.xMin) plot.xMax else plot.xMin + 1f
    val xMinRaw = plot.xMin

    // 先扫描编译函数的采样值推 y 范围；非有限值或绝对值过大的点跳过。
    var yLimitRaw = 1f
    // Expressions that fail to compile are dropped, so compiled and sampled may be shorter than
    // plot.curves.
    val compiled = plot.curves.mapNotNull { c -> ExprEval.compileExpr(c) }
    val sampled = compiled.map { c ->
        FloatArray(CURVE_SAMPLES + 1) { i ->
            val x = xMinRaw + (xMaxRaw - xMinRaw) * i / CURVE_SAMPLES
            c(x)
        }
    }
    // The y limit starts at 1, so a curve like y=0 still gets the range [−1.15, 1.15].
    sampled.forEach { ys ->
        ys.forEach { y ->
            if (y.isFinite() && abs(y) < 1e6f) yLimitRaw = max(yLimitRaw, abs(y))
        }
    }
    // Only the points' y values widen the range; their x values never change the horizontal
    // extent.
    plot.points.forEach { p ->
        if (p.y.isFinite() && abs(p.y) < 1e6f) yLimitRaw = max(yLimitRaw, abs(p.y))
    }
    // A 15% margin is added and the range is made symmetric, so a max |y| of 4 gives [−4.6, 4.6].
    // As a result, yToPx(0) is always h/2 and the x-axis sits at mid-height.
    val yLimit = yLimitRaw * 1.15f
    val yMin = -yLimit
    val yMax = yLimit

    // Linear maps from data to pixels. y is flipped because canvas y grows downward: yMax maps to
    // 0 and yMin maps to h.
    fun xToPx(x: Float): Float = (x - xMinRaw) / (xMaxRaw - xMinRaw) * w
    fun yToPx(y: Float): Float = h - (y - yMin) / (yMax - yMin) * h

    // 网格线（3 条垂直 + 3 条水平）。
    for (i in 1..3) {
        // Grid lines fall at the quarter marks of the canvas, independent of the data values.
        val gx = w * i / 4f
        drawLine(gridColor, Offset(gx, 0f), Offset(gx, h), strokeWidth = 1f)
        val gy = h * i / 4f
        drawLine(gridColor, Offset(0f, gy), Offset(w, gy), strokeWidth = 1f)
    }

    // 坐标轴：x 轴为 y=0，y 轴为 x=0；超出可视区时贴边绘制，并带箭头。
    val axisY = yToPx(0f).coerceIn(0f, h)
    // When 0 lies outside the x range, the y-axis is pinned to an edge; xMin=2 puts xToPx(0) below
    // 0, so the axis is drawn at x=0px.
    val axisX = xToPx(0f).coerceIn(0f, w)
    drawLine(axisColor, Offset(0f, axisY), Offset(w, axisY), strokeWidth = 1.6.dp.toPx())
    drawLine(axisColor, Offset(axisX, 0f), Offset(axisX, h), strokeWidth = 1.6.dp.toPx())
    val ar = 5.dp.toPx()
    // Arrowheads sit at the right end of the x-axis and the top of the y-axis, each 1.6·ar long
    // and ±ar wide.
    drawPath(Path().apply { moveTo(w - ar * 1.6f, axisY - ar); lineTo(w, axisY); lineTo(w - ar * 1.6f, axisY + ar) }, axisColor, style = Stroke(1.6.dp.toPx()))
    drawPath(Path().apply { moveTo(axisX - ar, ar * 1.6f); lineTo(axisX, 0f); lineTo(axisX + ar, ar * 1.6f) }, axisColor, style = Stroke(1.6.dp.toPx()))

    // 各条函数曲线：按采样点折线连接；非有限或越界的点截断路径。
    sampled.forEach { ys ->
        val path = Path()
        // A rejected sample clears started, so the next valid sample opens a new subpath with
        // moveTo. This leaves a gap instead of a line drawn across the break.
        var started = false
        ys.forEachIndexed { i, y ->
            val px = w * i / CURVE_SAMPLES
            // Samples are drawn only up to 1e5 in magnitude, a tighter bound than the 1e6 used
            // when computing the range.
            val finite = y.isFinite() && abs(y) <= 1e5f
            if (!finite) {
                started = false
                return@forEachIndexed
            }
            // Clamping to [−h, 2h] limits steep segments to at most one canvas height beyond
            // either edge.
            val py = yToPx(y).coerceIn(-h, 2 * h)
            if (!started) {
                path.moveTo(px, py)
                started = true
            } else {
                path.lineTo(px, py)
            }
        }
        // One path is drawn per compiled curve, even if every sample was rejected and the path is
        // empty.
        drawPath(path, curveColor, style = Stroke(width = 2.dp.toPx()))
    }

    // 标注点：实心圆 + 描边。
    plot.points.forEach { p ->
        val cx = xToPx(p.x); val cy = yToPx(p.y)
        drawCircle(pointColor, radius = 3.5.dp.toPx(), center = Offset(cx, cy))
        drawCircle(pointColor, radius = 3.5.dp.toPx(), center = Offset(cx, cy), style = Stroke(1.dp.toPx()))
    }
    // 既无函数也无点时，沿 x 轴画一条虚线占位。
    if (plot.points.isEmpty() && compiled.isEmpty()) {
        // A dashed line, 6px on and 6px off, is drawn at reduced alpha over the x-axis position.
        drawLine(
            axisColor.copy(alpha = 0.35f), Offset(0f, axisY), Offset(w, axisY),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
        )
    }
}

/** 数值格式化：接近整数时显示整数，否则保留两位小数。 */
private fun fmt(v: Float): String =
    if (abs(v - round(v)) < 1e-3f) round(v).toInt().toString() else "%.2f".format(v)
