/*
 * Turns an AI reply into an ordered list of text and figure blocks, where each figure comes from a
 * section labelled mindmap, flow, plot or table. parseBlocks finds fenced sections and parseLoose
 * finds short label lines. Both pass the section body to parseOne, which dispatches to one parser
 * per type. Each parser reads its body line by line, keeps only local state, and returns null when
 * nothing usable is found; the fenced path then keeps that section as text. SUPPORTED_LANGS and
 * the branches of parseOne name the same four types and must stay in step.
 */
package com.brasania.rescuer.domain

/**
 * 将 AI 回复里的图表围栏块解析为类型化的 [DiagramSpec]。
 *
 * 围栏以语言名标注图表类型：```mindmap / ```flow / ```plot / ```table，其后为类型化的正文。
 *
 * 纯函数、无 IO。同一段回复可能含多张图 → [parseBlocks] 返回列表。解析失败的块
 * 被降级为普通文本（保留原围栏），绝不因为畸形图表把整句回复变成一片空白。
 */
object DiagramParser {

    /**
     * The same marker opens and closes a block; the close is searched only after the language
     * line, so the first later ``` inside the body ends the block.
     */
    private const val FENCE = "```"

    /** 解析整段回复，按出现顺序返回文本块与图块。空白输入返回空列表。 */
    fun parseBlocks(raw: String): List<DiagramSpec.Block> {
        if (raw.isBlank()) return emptyList()
        val out = ArrayList<DiagramSpec.Block>()
        // cursor is where the next fence search starts; it moves past every language line,
        // including unsupported ones, so the loop always advances.
        var cursor = 0
        // 已输出到 out 的位置，此前的内容不再重复输出。
        var consumed = 0
        while (cursor < raw.length) {
            val openStart = raw.indexOf(FENCE, cursor)
            if (openStart < 0) break
            // 找到第一个换行，结束"语言标记行"。
            val langLineEnd = raw.indexOf('\n', openStart).takeIf { it >= 0 } ?: break
            cursor = langLineEnd
            // The label is everything between the backticks and the newline, so "```Flow " becomes
            // "flow".
            val lang = raw.substring(openStart + FENCE.length, langLineEnd).trim().lowercase()
            if (lang !in SUPPORTED_LANGS) {
                // 无关围栏代码 (如 ```kotlin):不视为图表,整段留作文本、继续向后扫描
                // (绝不能让一个 ```anything 块吞掉它后面真正的图表围栏)。
                continue
            }
            val bodyStart = langLineEnd + 1
            val openEnd = raw.indexOf(FENCE, bodyStart)
            // An unclosed diagram fence stops the scan; everything from consumed onward, including
            // that fence, is emitted as one text block after the loop.
            if (openEnd < 0) break
            if (openStart >= consumed) {
                // Text between the previous block and this fence is kept only if it is not blank;
                // an unrelated fenced block skipped earlier is part of it, fences included.
                val pre = raw.substring(consumed, openStart).takeIf { it.isNotBlank() }
                if (pre != null) out += DiagramSpec.Block.Text(pre.trim(*charArrayOf()))
                // Example: for "Hi\n```flow\nA\n```\nBye", openStart is 3, langLineEnd 10,
                // bodyStart 11 and openEnd 13, so the body is "A\n" and consumed becomes 17, where
                // "Bye" starts.
                val body = raw.substring(bodyStart, openEnd)
                // parseOne gets the lowercased label and the untrimmed body; each type parser
                // trims its lines itself.
                val spec = parseOne(lang, body)
                if (spec != null) {
                    out += DiagramSpec.Block.Figure(spec)
                } else {
                    // 未识别类型：降级为文本原样保留，避免丢内容。
                    out += DiagramSpec.Block.Text(raw.substring(openStart, openEnd + FENCE.length))
                }
                // 越过闭合围栏及其后的一个字符。
                consumed = openEnd + 4
                cursor = consumed
            }
        }
        // Whatever follows the last consumed block becomes one final text block; if no diagram
        // fence closed, that is the whole reply.
        if (consumed < raw.length) {
            raw.substring(consumed).takeIf { it.isNotBlank() }?.let { out += DiagramSpec.Block.Text(it.trim(*charArrayOf())) }
        }
        return out
    }

    /** 便捷方法：只取首张图表。无图返回 null。 */
    fun firstFigure(raw: String): DiagramSpec? = parseBlocks(raw).filterIsInstance<DiagramSpec.Block.Figure>().firstOrNull()?.spec

    /** 该回复里有没有可渲染的图表。 */
    fun hasFigure(raw: String): Boolean = firstFigure(raw) != null

    /** 由围栏里的语言名 + 正文体构造 [DiagramSpec]；未识别返回 null。 */
    fun parseOne(lang: String, body: String): DiagramSpec? = when (lang.lowercase()) {
        "mindmap" -> parseMindMap(body)
        "flow" -> parseFlow(body)
        "plot" -> parsePlot(body)
        "table" -> parseTable(body)
        else -> null
    }

    /**
     * 围栏缺失时的"软解析"：有的模型不写 ``` ，直接以语言标记行起头把正文打出来。在文本里扫描这种裸
     * 语言标记行，按类型解析出图表块；解析不出图的段落不输出。复用 [parseOne]，与围栏路径共用同一套判定。
     *
     * 判定：行 trim 后以语言标记开头(大小写不敏感)，且该行很短(≤16 字，只是标签本身而非语义句)。
     * 多个裸标记块按出现顺序切段，各自解析。
     */
    fun parseLoose(raw: String): List<DiagramSpec.Block> {
        if (raw.isBlank()) return emptyList()
        val lines = raw.split('\n')
        // Hit pairs a line index with the first supported type, in SUPPORTED_LANGS order, whose
        // prefixes the line matches.
        data class Hit(val line: Int, val lang: String)
        val hits = lines.mapIndexedNotNull { i, l ->
            val t = l.trim().trimStart(*charArrayOf()).trim()
            for (lang in SUPPORTED_LANGS) {
                val prefixes = listOf("$lang:", lang + "", "```$lang", "${zhName(lang)}:", zhName(lang) + "")
                // The 16-character cap keeps a sentence that merely begins with a type name from
                // being taken as a label.
                if (prefixes.any { t.lowercase().startsWith(it) } && t.length <= 16) return@mapIndexedNotNull Hit(i, lang)
            }
            null
        }
        if (hits.isEmpty()) return emptyList()
        val out = ArrayList<DiagramSpec.Block>()
        var prevEnd = 0
        hits.forEachIndexed { idx, (line, lang) ->
            // 收集该标记到下一标记(或文末)之间的正文，从标记行的下一行起。
            // 标记行前尚未输出的文本先放入文本块。
            if (line > prevEnd && line <= lines.size) {
                lines.subList(prevEnd, line).joinToString("\n").takeIf { it.isNotBlank() }?.let {
                    out += DiagramSpec.Block.Text(it.trim(*charArrayOf()))
                }
            }
            // The body runs up to the next label line without including it; a label on the last
            // line has an empty body and yields nothing.
            val bodyStart = (line + 1).coerceIn(0, lines.size)
            val bodyEnd = if (idx + 1 < hits.size) hits[idx + 1].line.coerceIn(0, lines.size) else lines.size
            // A body its parser rejects is dropped together with its label; unlike parseBlocks,
            // nothing is kept as text.
            if (bodyStart < bodyEnd) parseOne(lang, lines.subList(bodyStart, bodyEnd).joinToString("\n"))?.let {
                out += DiagramSpec.Block.Figure(it)
            }
            // maxOf keeps prevEnd from moving backwards, so text already covered by a body is not
            // emitted again.
            prevEnd = maxOf(prevEnd, bodyEnd)
        }
        // 标记块后的残余文字（若有）放入文本
        if (prevEnd in 0 until lines.size) {
            lines.subList(prevEnd, lines.size).joinToString("\n").takeIf { it.isNotBlank() }?.let { out += DiagramSpec.Block.Text(it.trim(*charArrayOf())) }
        }
        return out
    }

    private fun zhName(lang: String): String = when (lang) { "mindmap" -> ""; "flow" -> ""; "plot" -> ""; else -> "" }

    // ── MINDMAP ── markdown 标题式层级 ────────────────────────────────────
    // 规则：首个单 `#` 标题（或首个列表项/普通行）作根；根之后的单 `#` 当第二层，其余按 `#` 个数定深度。
    // 与根或已收标题同名的标题跳过。列表项/普通行挂到最近的标题下（无标题时挂到根下），缩进 ≥2 时前置两个空格。
    fun parseMindMap(body: String): DiagramSpec.MindMap? {
        // Level is one heading below the root: its depth, its title and the lines collected under
        // it until the next heading.
        class Level(val depth: Int, val title: String, val bullets: MutableList<String>)
        val roots = mutableListOf<String>() // 直接挂在根节点下的条目
        // stack holds headings in reading order, not as a true stack. Only its last entry receives
        // lines, and the tree is built from order and depths afterwards.
        val stack = ArrayList<Level>()
        // 建树：深度 = '#' 个数。返回 (子树, 下一个未消费下标)。
        fun buildMindNodes(list: List<Level>, start: Int, parentDepth: Int): Pair<List<DiagramSpec.MindNode>, Int> {
            var pos = start
            val children = mutableListOf<DiagramSpec.MindNode>()
            /**
             * A run of consecutive entries deeper than parentDepth are siblings, and each one
             * recursively claims the deeper entries right after it. Example: depths 2,3,3,2 give
             * the root two children, the first holding both depth-3 entries.
             */
            while (pos < list.size && list[pos].depth > parentDepth) {
                val level = list[pos]
                val (sub, next) = buildMindNodes(list, pos + 1, level.depth)
                pos = next
                children.add(DiagramSpec.MindNode(level.title, sub, level.bullets))
            }
            return children to pos
        }
        var rootTitle = ""
        for (line in body.split('\n')) {
            val t = line.trim()
            if (t.isEmpty()) continue
            // ASCII and full-width hash signs both count toward depth, so "## A" and "＃＃ A" both
            // give depth 2.
            val hashes = t.takeWhile { it == '#' || it == '＃' }.length
            when {
                hashes > 0 -> {
                    val title = t.drop(hashes).trim().trim(*charArrayOf()).trim()
                    if (title.isEmpty()) continue
                    // 与根或已收标题同名的不再重复收
                    val seen = title == rootTitle || stack.any { it.title == title }
                    if (hashes == 1) {
                        // 首个单 '#' 当根，不入栈；之后的单 '#' 当第二层
                        if (rootTitle.isEmpty()) { rootTitle = title; continue }
                        // A later single '#' gets depth 2, the same as '##', so it sits beside
                        // second-level headings.
                        if (!seen) stack.add(Level(2, title, mutableListOf()))
                        continue
                    }
                    // A skipped duplicate heading adds no level, so the lines under it go to the
                    // previous heading.
                    if (!seen) stack.add(Level(hashes, title, mutableListOf()))
                }
                t.startsWith("- ") || t.startsWith("* ") || t.startsWith("+ ") || t.opens("") -> {
                    // d counts leading spaces and tabs on the untrimmed line. Two or more mark a
                    // nested item, kept as a two-space prefix on the same level rather than as a
                    // child node.
                    val d = line.takeWhile { it == ' ' || it == '\t' }.length
                    // drop(1) removes the single list marker character, and the trim that follows
                    // removes the space after it.
                    val bt = t.drop(1).trim().removePrefix(" ").trim()
                    if (bt.isEmpty()) continue
                    if (stack.isNotEmpty()) { val top = stack.last(); if (d >= 2) top.bullets.add("  $bt") else top.bullets.add(bt); continue }
                    if (rootTitle.isNotEmpty()) { if (d >= 2) roots.add("  $bt") else roots.add(bt); continue }
                    // A list item seen before any root or heading becomes the root title.
                    rootTitle = bt
                }
                else -> {
                    val d = line.takeWhile { it == ' ' || it == '\t' }.length
                    // Plain lines follow the same placement rules as list items but keep their
                    // whole text.
                    if (stack.isEmpty() && rootTitle.isEmpty()) { rootTitle = t; continue }
                    if (stack.isEmpty()) { if (d >= 2) roots.add("  $t") else roots.add(t); continue }
                    val top = stack.last()
                    if (d >= 2) top.bullets.add("  $t") else top.bullets.add(t)
                }
            }
        }
        // Without a root heading the first heading becomes the root, taken off the stack with its bullets.
        val title = rootTitle.ifEmpty { stack.removeFirstOrNull()?.also { roots += it.bullets }?.title ?: return null }
        // 根以下的标题按深度建树
        val children = buildMindNodes(stack, 0, 1).first
        return DiagramSpec.MindMap(DiagramSpec.MindNode(title = title, children = children, bullets = roots))
    }

    // ── FLOW ── 有向步骤图 ─────────────────────────────────────────────────
    // 每行一个节点，按出现顺序串成链。
    // 以问号结尾等为判断，方括号包裹或以 start/end 等开头为终端，其余为步骤。
    // 紧跟在判断节点后的分支行写入该判断的是/否出口。
    fun parseFlow(body: String): DiagramSpec.Flow? {
        val nodes = mutableListOf<DiagramSpec.FlowNode>()
        // 尚未加入 nodes 的当前节点，分支行会改写它的出口
        var pending: DiagramSpec.FlowNode? = null

        // Commits the pending node. It runs before each new node and once at the end, so the last
        // node's exits are not lost.
        fun flush() {
            pending?.let { nodes.add(it) }
            pending = null
        }

        for (b in body.split('\n')) {
            val line = b.trim()
            if (line.isEmpty()) continue
            // 分支行：写入当前判断节点的出口
            val branchPair = matchBranch(line)
            if (branchPair != null) {
                val last = pending
                // A branch line with no pending decision, such as one after a step, is ignored.
                if (last != null && last.type == DiagramSpec.FlowType.DECISION) {
                    // The node is replaced through copy, so a second yes line for the same
                    // decision overwrites the first.
                    pending = if (branchPair.first) last.copy(branchYes = branchPair.second) else last.copy(branchNo = branchPair.second)
                }
                continue
            }
            // 去掉行首箭头前缀
            val clean = line.let {
                when {
                    it.startsWith("->") -> it.drop(2)
                    it.opens("") -> it.drop(1)
                    it.startsWith("==>") -> it.drop(3)
                    else -> it
                }
            }.trim()
            if (clean.isEmpty()) continue
            val raw = clean.trimStart(*charArrayOf()).trim()
            if (raw.isEmpty()) continue
            flush()
            var text = raw
            val low = raw.lowercase()
            // Checks run in order, so a bracketed line naming start or end is a terminal even if
            // it ends with '?'. Example: "是否登录?" is a decision and "开始" a terminal.
            val type = when {
                // 终端
                raw.startsWith("[") && raw.contains("]") && (low.contains("开始") || low.contains("结束") || low.contains("start") || low.contains("end")) -> DiagramSpec.FlowType.TERMINAL
                // 判断
                raw.endsWith("?") || raw.closes("") || low.opens("") || low.opens("") || low.opens("") -> DiagramSpec.FlowType.DECISION
                // 起始
                low.startsWith("开始") || low.startsWith("start") -> DiagramSpec.FlowType.TERMINAL
                // 结束
                low.startsWith("结束") || low.startsWith("end") || low.opens("") -> DiagramSpec.FlowType.TERMINAL
                else -> DiagramSpec.FlowType.STEP
            }
            // Brackets are removed from the label whatever the type: "[开始] 登录" becomes "开始 登录".
            if (raw.startsWith("[") && raw.contains("]")) {
                val sub = raw.substringAfter('[').substringBefore(']').trim()
                val extra = raw.substringAfter(']').trim()
                text = if (extra.isEmpty()) sub else "$sub $extra"
            }
            pending = DiagramSpec.FlowNode(text, type)
        }
        flush()
        // A body with only branch lines or blank lines gives no nodes and therefore no flow.
        if (nodes.isEmpty()) return null
        // 按节点顺序串成线性链。
        return DiagramSpec.Flow(nodes)
    }

    // 匹配分支行，返回 (isYes, text)
    private fun matchBranch(line: String): Pair<Boolean, String>? {
        val pairs = listOf(
            "-是>" to true, "-否>" to false, "" to true, "" to false,
            "" to true, "" to false, "" to true, "" to false,
            "" to true, "" to false,
        )
        for ((k, v) in pairs) {
            if (line.opens(k)) {
                val rest = line.drop(k.length).trim()
                if (rest.isNotEmpty()) return v to rest
            }
        }
        return null
    }

    // ── PLOT ── Desmos 风格函数图 ─────────────────────────────────────────
    // 每行一个表达式：a = 2sin(3x)，或单纯表达式 x^2+1。列表符（"- " 或 "*"）忽略，-x^2 的负号保留。横轴范围默认 -5..5。
    fun parsePlot(body: String): DiagramSpec.Plot? {
        val exprs = mutableListOf<String>()
        val pts = mutableListOf<DiagramSpec.PlotPoint>()
        var title = ""
        // The x range defaults to -5..5 and changes only through a range key.
        var xMin = -5f; var xMax = 5f
        for (b in body.split('\n')) {
            // The regex removes a leading "- " or "*", so "- x^2" becomes "x^2" while "-x^2" stays
            // intact.
            val line = b.trim().replaceFirst(Regex("^(-\\s|\\*)"), "").trim()
            if (line.isEmpty()) continue
            // 带键的行按键分发；无键的行按裸表达式收。
            val sepIdx = line.indexOf(':')
            // A line with no colon, or starting with one, has no key; "a = 2sin(3x)" is taken
            // whole as an expression.
            if (sepIdx <= 0) {
                if (looksLikeExpr(line)) exprs += line
                continue
            }
            val keyRaw = line.substring(0, sepIdx).trim().lowercase()
            val v = line.substring(sepIdx + 1).trim()
            if (v.isEmpty()) continue
            when (keyRaw) {
                "f", "y", "curve", "curves", "f(x)",
                "函数", "曲线", "表达式" -> {
                    exprs += v.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
                }
                "points", "point", "点", "标注", "关键点" -> {
                    // Points are separated by '|' and fields by ','. "1,2,peak|3,4" gives
                    // (1,2,"peak") and (3,4,""), and a point whose x or y is not a number is
                    // skipped.
                    v.split('|').forEach { pp ->
                        val nums = pp.split(',').map { it.trim() }
                        val x = nums.getOrNull(0)?.toFloatOrNull()
                        val y = nums.getOrNull(1)?.toFloatOrNull()
                        if (x != null && y != null) pts += DiagramSpec.PlotPoint(x, y, nums.drop(2).filter { it.isNotEmpty() }.joinToString(","))
                    }
                }
                "range", "xrange", "x范围", "定义域", "范围" -> {
                    val r = v.split(',').mapNotNull { it.trim().toFloatOrNull() }
                    // Only the first two numbers count, and they may come in either order: "5,-5"
                    // gives -5..5.
                    if (r.size >= 2) { xMin = minOf(r[0], r[1]); xMax = maxOf(r[0], r[1]) }
                }
                "title", "caption", "说明", "图注", "标题" -> title = v
                else -> {
                    // 未知键：取值部分按裸表达式
                    if (looksLikeExpr(v)) exprs += v
                }
            }
        }
        // A body with neither curves nor points gives no plot, even if it set a title or range.
        if (exprs.isEmpty() && pts.isEmpty()) return null
        // An equal pair such as "2,2" leaves an empty range, which falls back to -5..5.
        if (xMin >= xMax) { xMin = -5f; xMax = 5f }
        return DiagramSpec.Plot(exprs, xMin, xMax, pts, title)
    }

    // 裸行像函数表达式(含 x、反斜杠或数字)才收，防普通句子误入。
    private fun looksLikeExpr(s: String): Boolean {
        // Example: "hello world" is rejected for having no digit and no x, while "y = 3" is
        // accepted for its digit.
        if (s.isBlank() || s.length > 160) return false
        if (!s.any { it.isLetterOrDigit() }) return false
        if (s.contains('x') || s.contains('X') || s.contains('\\')) return true
        return s.any { it.isDigit() }
    }

    // ── TABLE ── GFM 风格 Markdown 表格 ──────────────────────────────────
    // 第一行非分隔符为表头，其余数据行。
    fun parseTable(body: String): DiagramSpec.Table? {
        // Only lines that start with '|' after trimming are rows; other lines in the body are
        // ignored.
        val rows = body.split('\n').map { it.trim() }.filter { it.startsWith("|") || it.startsWith("") }
        val grid = rows.map { splitRow(it) }.filter { it.isNotEmpty() }
        if (grid.isEmpty()) return null
        // 分隔行（----）过滤掉；首行有效行作表头。
        val clean = grid.filter { cells -> cells.any { c -> c.any { ch -> ch != '-' && ch != ':' && ch != ' ' } } }
        if (clean.isEmpty()) return null
        val header = clean.first()
        // A single-column header is not accepted as a table.
        if (header.size < 2) return null
        val buckets = header.size
        // Data rows are cut or padded to the header width: with three headers, ["a"] becomes
        // ["a","",""] and a four-cell row keeps its first three cells.
        val data = clean.drop(1).map { r ->
            when {
                r.size == buckets -> r
                r.size > buckets -> r.take(buckets)
                else -> r + List(buckets - r.size) { "" }
            }
        }
        return DiagramSpec.Table(header, data)
    }

    /**
     * Only one outer pipe is stripped from each end, so "| a | b |" gives ["a", "b"], and a row
     * with nothing between its pipes gives an empty list.
     */
    private fun splitRow(line: String): List<String> {
        var s = line.trim()
        if (s.startsWith("|") || s.startsWith("")) s = s.drop(1)
        if (s.endsWith("|") || s.endsWith("")) s = s.dropLast(1)
        if (s.isBlank()) return emptyList()
        return s.split('|').map { it.trim() }
    }

    /**
     * setOf keeps insertion order, so this order decides which type parseLoose tries first;
     * parseOne needs a branch for each entry.
     */
    val SUPPORTED_LANGS = setOf("mindmap", "flow", "plot", "table")

    // A blank marker matches no line here, instead of every line.
    private fun String.opens(mark: String) = mark.isNotEmpty() && startsWith(mark)
    private fun String.closes(mark: String) = mark.isNotEmpty() && endsWith(mark)
}
