/*
 * Holds the state of a paged ink draft overlay and runs the stroke, eraser, undo/redo, view
 * transform and page navigation logic on it. Drawing, erasing and history change Compose state
 * directly on the caller's thread. Every save and load is wrapped as a suspend lambda and pushed
 * into one unlimited channel that a single coroutine drains in order, so a page's save always runs
 * before the next load. A generation counter, bumped on each base or page switch, lets a load that
 * finishes late see that it is stale and drop its result. Pages of one base are stored under keys
 * built by pageKeyOf and parsed back by indexOf.
 */
package com.brasania.rescuer.ui.screens

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.DraftInk
import com.brasania.rescuer.domain.EraserMode
import com.brasania.rescuer.domain.InkPoint
import com.brasania.rescuer.domain.InkStroke
import com.brasania.rescuer.domain.InkTool
import com.brasania.rescuer.domain.PenSpec

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 草稿系统的状态与逻辑。
 *
 * - 每个 base 下的页各自独立、可追加。
 * - 状态改动同步进行，保存/加载经单消费者顺序队列。
 */
class DraftController(
    private val repo: Repository,
    private val scope: CoroutineScope,
    private val onPenSpecsChanged: (PenSpec, PenSpec) -> Unit = { _, _ -> },
) {
    // Whether the draft overlay is shown; closing it through toggleOpen also queues a save of the
    // current page.
    var isOpen by mutableStateOf(false)
        private set
    /** 当前绑定的 base，默认 "global"。 */
    var baseKey by mutableStateOf("global"); private set
    /** 0 = 第 1 页。 */
    var pageIndex by mutableIntStateOf(0); private set
    /** 当前 base 已落盘的页数（至少 1）。 */
    private var savedPages by mutableIntStateOf(1)

    // —— 当前页（被 UI 观察的「活」状态）——
    var strokes by mutableStateOf(listOf<InkStroke>()); private set
    /** 正在书写的一笔，实时增量渲染。 */
    val live = mutableStateListOf<InkPoint>()
    /** 橡皮实时提示圈（屏幕坐标），null = 不显示。仅 UI 提示，不入笔迹。 */
    var eraserAt by mutableStateOf<Offset?>(null)

    // —— 视图变换：仅当前图片 overlay，笔迹本身不随之改写 ——
    var viewScale by mutableFloatStateOf(1f); private set
    var viewOffset by mutableStateOf(Offset.Zero); private set
    // Last on-screen size given to setViewport; while either side is zero or less, clampView
    // leaves the offset alone.
    private var viewport = Size.Zero

    // The active tool picks which PenSpec colorArgb and widthDp read, and the ERASER tool makes
    // commitStroke drop the stroke.
    var tool by mutableStateOf(InkTool.PEN); var eraserMode by mutableStateOf(EraserMode.STROKE)
    private var penSpec by mutableStateOf(PenSpec(DraftInk.DEFAULT_PEN_COLOR_ARGB, DraftInk.DEFAULT_PEN_WIDTH_DP))
    private var highlightSpec by mutableStateOf(PenSpec(DraftInk.DEFAULT_HIGHLIGHT_COLOR_ARGB, DraftInk.DEFAULT_HIGHLIGHT_WIDTH_DP))
    /** 笔迹整体不透明度。 */
    var inkAlpha by mutableStateOf(1f)

    /** 手指触摸是否透传给下层（默认透传）。 */
    var fingerPassthrough by mutableStateOf(true)
    /** 手写笔单击是否透传给下层。 */
    var stylusTapPassthrough by mutableStateOf(false)

    /** 是否收到过手写笔输入。 */
    var sawStylus by mutableStateOf(false)
    // Compose-observable copies of the history stack sizes, kept in step by syncDepths after each
    // stack change.
    var undoDepth by mutableIntStateOf(0); private set
    var redoDepth by mutableIntStateOf(0); private set

    // Each entry is a whole snapshot of the page's stroke list taken before an edit, not a diff.
    private val undoStack = ArrayDeque<List<InkStroke>>()
    private val redoStack = ArrayDeque<List<InkStroke>>()

    // Null until the first setBase, so the first binding has no previous page to save, and
    // flushBlocking skips saving until then.
    private var loadedBase: String? = null
    /** 切图/切页递增，过期的加载据此丢弃。 */
    private val loadGeneration = AtomicInteger(0)
    // Pending debounced save; cancelled by each new edit, page switch, flush and dispose.
    private var saveJob: Job? = null
    /** 单消费者顺序队列：保存/加载串行执行，闪切不丢中间态、不乱序。 */
    private val ioQueue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    // Counts the page being viewed even if it is not stored yet, e.g. savedPages 3 and pageIndex 5
    // give 6.
    val pageCount: Int get() = maxOf(savedPages, pageIndex + 1)
    val pageKey: String get() = pageKeyOf(baseKey, pageIndex)

    /** 当前工具的生效颜色/粗细：荧光笔用荧光笔样式，其余用画笔样式。 */
    private fun specOf(t: InkTool): PenSpec = when (t) {
        InkTool.HIGHLIGHTER -> highlightSpec
        else -> penSpec
    }

    val colorArgb: Int get() = specOf(tool).colorArgb
    val widthDp: Float get() = specOf(tool).widthDp

    // Picking a colour while erasing switches to the pen first, so the new colour lands in
    // penSpec.
    fun setColor(argb: Int) {
        if (tool == InkTool.ERASER) tool = InkTool.PEN
        if (tool == InkTool.HIGHLIGHTER) highlightSpec = highlightSpec.copy(colorArgb = argb)
        else penSpec = penSpec.copy(colorArgb = argb)
        onPenSpecsChanged(penSpec, highlightSpec)
    }
    fun setWidth(dp: Float) {
        // Width is clamped into the DraftInk limits before it is stored in either spec.
        val w = dp.coerceIn(DraftInk.MIN_WIDTH_DP, DraftInk.MAX_WIDTH_DP)
        if (tool == InkTool.ERASER) tool = InkTool.PEN
        if (tool == InkTool.HIGHLIGHTER) highlightSpec = highlightSpec.copy(widthDp = w)
        else penSpec = penSpec.copy(widthDp = w)
        onPenSpecsChanged(penSpec, highlightSpec)
    }

    /** 从外部同步画笔/荧光笔样式（不回调 onPenSpecsChanged）。 */
    fun applyPenSpecs(pen: PenSpec, highlight: PenSpec) {
        // Assigning only on change avoids needless Compose state writes when the external specs
        // already match.
        if (penSpec != pen) penSpec = pen
        if (highlightSpec != highlight) highlightSpec = highlight
    }


    init {
        // runCatching keeps a failing save or load from ending the loop, so later queued
        // operations still run.
        scope.launch { for (op in ioQueue) runCatching { op() } }
        DraftRegistry.register(this)
    }

    fun dispose() {
        saveJob?.cancel()
        DraftRegistry.unregister(this)
    }

    // With an unlimited buffer, trySend does not suspend and queues the operation behind all
    // earlier ones.
    private fun enqueue(op: suspend () -> Unit) { ioQueue.trySend(op) }

    // —— 浮窗开关 / 图片绑定 ——
    fun toggleOpen() {
        isOpen = !isOpen
        if (!isOpen) flush()    // 收起：落盘当前页
    }

    /**
     * 绑定到新的 base。切换时落盘旧页、清空、异步读新 base 的第 1 页。
     */
    fun setBase(base: String) {
        if (base == loadedBase) return
        // Captured before loadedBase is overwritten; the page key and strokes on the next line are
        // read before the reset clears them.
        val leaving = loadedBase != null
        val oldKey = pageKey; val oldStrokes = strokes
        saveJob?.cancel()
        loadedBase = base; baseKey = base; pageIndex = 0
        resetView(); clearTransient()
        // Any load queued before this switch now carries an older generation and is discarded in
        // loadIfCurrent.
        val gen = loadGeneration.incrementAndGet()
        enqueue {
            if (leaving) persistNow(oldKey, oldStrokes)   // 先落盘旧页再载新页
            loadIfCurrent(gen, 0)
        }
    }

    /** 跳到第 index 页（可越过末尾追加一页）。 */
    fun goToPage(index: Int) {
        // Any non-negative index is accepted, so addPage passes pageCount to open a new empty page
        // one past the end.
        if (index < 0 || index == pageIndex) return
        val oldKey = pageKey; val oldStrokes = strokes
        saveJob?.cancel()
        pageIndex = index
        resetView(); clearTransient()
        val gen = loadGeneration.incrementAndGet()
        enqueue { persistNow(oldKey, oldStrokes); loadIfCurrent(gen, index) }
    }

    /** 在末尾追加一页并进入。 */
    fun addPage() = goToPage(pageCount)

    /** 只删除当前页（含其笔迹），其后各页前移一号，再载入同一位置（越界则取末页）。 */
    fun deletePage() {
        // Snapshots base, index, key and strokes before clearing, because the queued block runs
        // later against possibly changed state.
        val base = baseKey; val idx = pageIndex; val key = pageKey; val list = strokes
        saveJob?.cancel(); clearTransient()
        val gen = loadGeneration.incrementAndGet()
        enqueue {
            persistNow(key, list)
            // The row is deleted after the save just before it; a failed delete is ignored and the
            // shift still runs.
            runCatching { repo.draftDao.delete(key) }
            shiftPagesForward(base, idx)
            val count = countPages(base)
            // E.g. with pages 0–2 stored, deleting page 2 leaves a count of 2, so page 1 is
            // loaded; with no pages left the count is 1 and page 0 is loaded.
            loadIfCurrent(gen, idx.coerceAtMost(count - 1).coerceAtLeast(0))
        }
    }

    internal suspend fun loadIfCurrent(gen: Int, index: Int) {
        val k = pageKeyOf(baseKey, index)
        // A page with no stored row is passed to decode as an empty string.
        val loaded = DraftInk.decode(repo.draftDao.get(k)?.inkJson ?: "")
        // The generation is checked after the suspending read, since a switch may have happened
        // while it ran.
        if (gen != loadGeneration.get()) return   // 已切走：丢弃，不合并、不覆盖
        pageIndex = index
        // 加载期间新画的笔迹接在已存笔迹之后
        strokes = if (strokes.isEmpty()) loaded else loaded + strokes
        savedPages = countPages(baseKey)
    }

    private fun clearTransient() {
        // Clears the page, the live stroke, the eraser hint and both history stacks, so undo never
        // crosses pages.
        strokes = emptyList(); live.clear(); eraserAt = null
        undoStack.clear(); redoStack.clear(); syncDepths()
    }

    // E.g. keys "a" and "a#3" give 4; keys of other bases or with a non-numeric suffix are
    // ignored, and no keys give 1.
    private suspend fun countPages(base: String): Int =
        (repo.draftDao.getAllKeys()
            .mapNotNull { indexOf(base, it) }
            .maxOrNull() ?: 0) + 1

    /** 把 from 之后的每页连同笔迹整页提前一号。 */
    private suspend fun shiftPagesForward(base: String, from: Int) {
        // Stops at once when the base has no stored page at all.
        val last = repo.draftDao.getAllKeys().mapNotNull { indexOf(base, it) }.maxOrNull() ?: return
        // E.g. deleting index 1 with last 3 moves key #2 to #1 and then #3 to #2; a missing source
        // page is skipped.
        for (index in from until last) {
            val sourceKey = pageKeyOf(base, index + 1)
            val targetKey = pageKeyOf(base, index)
            repo.draftDao.get(sourceKey)?.let { repo.draftDao.upsert(it.copy(pageKey = targetKey)); repo.draftDao.delete(sourceKey) }
        }
    }

    // —— 视图变换（overlay，笔迹 model-space 不变）——
    fun setViewport(size: Size) { viewport = size; clampView() }
    fun resetView() { viewScale = 1f; viewOffset = Offset.Zero }
    /** 屏幕坐标 → 笔迹坐标（model = (screen − offset) / scale）。 */
    fun toCanvas(o: Offset): Offset = (o - viewOffset) / viewScale
    /** 屏幕长度 → 笔迹长度。 */
    fun toCanvasLength(px: Float): Float = px / viewScale

    /** 以 anchor 为中心缩放，比例限定在 0.4–5。 */
    fun zoomBy(k: Float, anchor: Offset) {
        // E.g. scale 4 and k 2 clamp to 5, so r is 1.25; if the clamp leaves the scale unchanged,
        // r is 1 and nothing moves.
        val s = (viewScale * k).coerceIn(0.4f, 5f); val r = s / viewScale; if (r == 1f) return
        // Scaling the offset about the anchor keeps the content point under the anchor at the same
        // screen spot.
        viewOffset = anchor - (anchor - viewOffset) * r; viewScale = s; clampView()
    }
    fun panBy(delta: Offset) { viewOffset += delta; clampView() }

    /** 限制平移：内容在每个方向上至少留 1/3 视口在屏内。视口未知时不限制。 */
    private fun clampView() {
        // E.g. width 900 at scale 1 limits the x offset to −600…600, keeping at least a third of
        // the content visible.
        val w = viewport.width; val h = viewport.height; if (w <= 0 || h <= 0) return
        val ix0 = -(w * viewScale - w / 3f); val ix1 = w * 2f / 3f
        val iy0 = -(h * viewScale - h / 3f); val iy1 = h * 2f / 3f
        viewOffset = Offset(viewOffset.x.coerceIn(ix0, ix1), viewOffset.y.coerceIn(iy0, iy1))
    }

    // —— 画笔/荧光笔：原始点直接推入实时列表（绝不在输入路径做 simplify/smooth）——
    fun beginStroke() { live.clear(); eraserAt = null }
    /** 与上一点距离不足 1.6 的点丢弃。 */
    fun addPoint(p: InkPoint) {
        val last = live.lastOrNull(); if (last != null) {
            // Squared distances are compared, so no square root is needed.
            val dx = p.x - last.x; val dy = p.y - last.y; if (dx * dx + dy * dy < DraftInk.MIN_STEP_PX * DraftInk.MIN_STEP_PX) return
        }
        live.add(p)
    }
    fun commitStroke() {
        val raw = live.toList(); live.clear()
        // The live list is emptied even when the stroke is dropped, so no stale points remain.
        if (raw.isEmpty() || tool == InkTool.ERASER) return
        // Simplify then smooth run only at commit, keeping the per-point input path cheap.
        val s = InkStroke(DraftInk.smooth(DraftInk.simplify(raw)), colorArgb, widthDp, tool)
        // The old list goes to history before the new stroke is appended, so one undo removes
        // exactly this stroke.
        pushHistory(strokes); strokes = strokes + s; scheduleSave()
    }

    // —— 橡皮（按笔画）——
    /** 橡皮扫过一段（整笔删）。半径为屏幕像素，换算到笔迹坐标。 */
    fun eraseSegment(x0: Float, y0: Float, x1: Float, y1: Float, radiusScreenPx: Float) {
        // Converts the model-space point back to screen space, the inverse of toCanvas, for the
        // hint circle.
        eraserAt = Offset(x1, y1) * viewScale + viewOffset
        val hits = DraftInk.hitIndicesOnSegment(strokes, x0, y0, x1, y1, toCanvasLength(radiusScreenPx))
        if (hits.isEmpty()) return
        // A hash set makes each index lookup in the filter constant time.
        val hs = hits.toHashSet()
        pushHistory(strokes); strokes = strokes.filterIndexed { i, _ -> i !in hs }; scheduleSave()
    }
    /** 像素橡皮：擦去线段覆盖到的部分；无变化则不入历史。 */
    fun erasePixelsSegment(x0: Float, y0: Float, x1: Float, y1: Float, radiusScreenPx: Float) {
        eraserAt = Offset(x1, y1) * viewScale + viewOffset
        val before = strokes
        val next = DraftInk.erasePixels(before, x0, y0, x1, y1, toCanvasLength(radiusScreenPx))
        // The identity check skips a full list comparison when erasePixels returns the same list.
        if (next === before || next == before) return
        pushHistory(before); strokes = next; scheduleSave()
    }

    // —— 历史（上限 60）——
    private fun pushHistory(before: List<InkStroke>) {
        // Oldest snapshots are dropped from the front, keeping at most 60 undo steps.
        undoStack.addLast(before); while (undoStack.size > 60) undoStack.removeFirst()
        redoStack.clear(); syncDepths()
    }
    // Undo and redo each move the current list onto the other stack, so they can alternate without
    // losing states.
    fun undo() { if (undoStack.isEmpty()) return; redoStack.addLast(strokes); strokes = undoStack.removeLast(); syncDepths(); scheduleSave() }
    fun redo() { if (redoStack.isEmpty()) return; undoStack.addLast(strokes); strokes = redoStack.removeLast(); syncDepths(); scheduleSave() }
    fun clearPage() { if (strokes.isEmpty()) return; pushHistory(strokes); strokes = emptyList(); scheduleSave() }

    /** 当前页笔迹 JSON（空串=本页为空）；不改页、不停保存。 */
    fun exportCurrent(): String = if (strokes.isEmpty()) "" else DraftInk.encode(strokes)

    /** 丢弃当前页笔迹并清空历史，随后落盘。 */
    fun discardCurrentPage() {
        // Unlike clearPage this wipes the history too, so the discarded strokes cannot be undone.
        if (strokes.isEmpty()) return
        strokes = emptyList(); live.clear(); eraserAt = null
        undoStack.clear(); redoStack.clear(); syncDepths(); scheduleSave()
    }

    private fun syncDepths() { undoDepth = undoStack.size; redoDepth = redoStack.size }

    // —— 保存：防抖 0.5s 后进入单消费者顺序队列 ——
    private fun scheduleSave() {
        saveJob?.cancel()
        val key = pageKey; val snap = strokes
        // Each call restarts the 500 ms wait with a fresh snapshot, so a burst of edits queues one
        // save of the last state.
        saveJob = scope.launch { delay(500); enqueue { persistNow(key, snap) } }
    }
    fun flush() {
        saveJob?.cancel()
        val key = pageKey; val snap = strokes
        // Saves the current snapshot without waiting and after any already queued operations.
        enqueue { persistNow(key, snap) }
    }

    /** 把当前页同步落盘（尚未绑定 base 时跳过）。 */
    fun flushBlocking() {
        // Bypasses the queue and saves directly, so it can run before a queued save that holds
        // older data.
        saveJob?.cancel(); if (loadedBase == null) return
        DraftSaver.persistBlocking(repo.draftDao, pageKey, strokes)
    }

    /** 落盘给定快照，失败时记日志。 */
    internal suspend fun persistNow(key: String, strokes: List<InkStroke>) {
        // A failed save is only logged; strokes stay in memory and a later save can still succeed.
        if (!DraftSaver.persist(repo.draftDao, key, strokes)) {
            Log.w("DraftLayer", "草稿落盘失败 key=$key strokes=${strokes.size}")
        }
    }

    companion object {
        /**
         * Page 0, or any negative index, uses the bare base as key, e.g. ("img", 2) gives "img#2".
         */
        fun pageKeyOf(base: String, index: Int): String = if (index <= 0) base else "$base#$index"
        /**
         * Inverse of pageKeyOf: a non-numeric suffix gives null, and "img#0" also maps to 0.
         */
        fun indexOf(base: String, key: String): Int? = when {
            key == base -> 0
            key.startsWith("$base#") -> key.removePrefix("$base#").toIntOrNull()
            else -> null
        }
    }
}
