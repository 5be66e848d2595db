/*
 * Assigns a calculus question to a chapter and, where possible, to a section within it, using a
 * catalog of chapters and knowledge points supplied by the caller. classify normalizes the text
 * once and tries the AI's section hint through matchIndex. Failing that, it scores every section,
 * then every chapter, then the sections of the chosen chapter, each time adding keywordScore and
 * symbolScore against a minimum. Keyword lists are built from the catalog name, its
 * number-stripped form and any alias entries that aliasApplies accepts. Section lists are memoized
 * in kpKeywordCache, which is shared by all callers and guarded by a lock.
 */
package com.brasania.rescuer.domain

import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.KnowledgePoint

/**
 * 把一道高数题归到精确的 章（一级知识点）+ 节（二级知识点）。
 * 策略：
 *  0. AI 给出的节名能对上目录 → 直接采用；
 *  1. 找得分最高的"具体知识点"（按其关键词命中）—— 直接拿到它对应的章；
 *  2. 否则找最佳的"章"（得分不足时改用 AI 给出的章名），再在该章下找得分最高的"节"；
 *  3. 节都不够像 → 只归到该章（未分类到节）。
 */
object QuestionClassifier {

    /**
     * Result of classification; the all-default instance means no chapter was found, and a
     * non-null knowledgePointId always comes with its chapterId taken from the same record.
     */
    data class Match(
        val chapterId: Long? = null,
        val knowledgePointId: Long? = null,
        val chapterName: String = "",
        val knowledgePointName: String = "",
        val score: Int = 0
    ) {
        val hasChapter get() = chapterId != null
        val hasKnowledgePoint get() = knowledgePointId != null
        /**
         * The first branch uses the chapter name only when it resolved; chName yields an empty
         * string for an unknown chapterId, which drops to the second branch.
         */
        fun describe(): String = when {
            hasKnowledgePoint && chapterName.isNotBlank() -> "$chapterName · $knowledgePointName"
            hasKnowledgePoint -> knowledgePointName
            hasChapter -> chapterName
            else -> "未归类"
        }
    }

    // 各级归类的最低得分
    private const val MIN_KP_SCORE = 4
    /**
     * A keyword scores its length plus one, so a 2-character hit alone gives 3 and passes the
     * chapter and in-chapter bars but not MIN_KP_SCORE (4), which needs a 3-character hit or
     * several shorter ones.
     */
    private const val MIN_CHAPTER_SCORE = 3
    private const val MIN_KP_IN_CHAPTER_SCORE = 3

    // 名字参与子串 / 相似度匹配所需的最短长度
    private const val MIN_HINT_LENGTH = 3

    /** 知识点关键词按名缓存。 */
    private val kpKeywordCache = HashMap<String, List<String>>()

    /**
     * The order matters because stripStopwords removes entries in list order: "以及" must come
     * before "及", or "以" would be left behind.
     */
    private val STOPWORDS = listOf("的", "与", "以及", "及", "和", "其", "一般", "初步", "基本")

    /** 公式符号 → 直接指向的章 / 节（章/节写教材目录的规范名）。 */
    private val symbolRules = listOf(
        // 重积分（用于"重积分"章）
        SymbolRule("\\iint", "重积分", weight = 4),
        SymbolRule("\\iiint", "重积分", weight = 4),
        // 曲线 / 曲面积分、多元微分、级数、向量
        SymbolRule("\\oint", "曲线积分与曲面积分", weight = 4),
        SymbolRule("\\partial", "多元函数微分", weight = 3),
        SymbolRule("\\sum", "无穷级数", weight = 3),
        SymbolRule("\\vec", "向量代数与空间解析几何", weight = 3),
        // 积分
        SymbolRule("\\int_", "定积分", weight = 3),
        SymbolRule("\\int", "不定积分", weight = 3),
        SymbolRule("\\int", "定积分", weight = 1),
        // 导数 / 极限 / 微分方程
        SymbolRule("\\frac{dy}{dx}", "微分方程", weight = 3),
        SymbolRule("\\frac{dx}{dy}", "微分方程", weight = 3),
        SymbolRule("\\lim", "函数与极限", weight = 3),
        // ε 同时指向节"数列的极限"
        SymbolRule("\\varepsilon", "函数与极限", kp = "数列的极限", weight = 2),
        SymbolRule("\\epsilon", "函数与极限", kp = "数列的极限", weight = 2)
    )

    /**
     * 章的额外关键词：章名含该键（且未被全部否定）时，这些词并入该章的关键词。
     */
    private val chapterAliases = listOf(
        "函数与极限" to listOf("极限", "无穷小", "连续性", "间断点"),
        "导数与微分" to listOf("导数", "微分", "求导"),
        "微分中值定理与导数的应用" to
            listOf("中值定理", "洛必达", "泰勒", "极值", "最值", "单调性", "凹凸性", "拐点", "曲率"),
        "不定积分" to listOf("不定积分", "原函数"),
        "定积分的应用" to listOf("旋转体", "平面图形面积", "弧长", "做功", "元素法"),
        "定积分" to listOf("定积分"),
        "微分方程" to listOf("微分方程", "通解", "特解"),
        "向量代数与空间解析几何" to listOf("向量", "空间解析几何", "曲面方程", "直线方程"),
        "多元函数微分" to
            listOf("多元函数", "偏导数", "全微分", "梯度", "方向导数", "拉格朗日乘数"),
        "重积分" to listOf("重积分", "二重积分", "三重积分"),
        "曲线积分与曲面积分" to
            listOf("曲线积分", "曲面积分", "格林公式", "高斯公式", "斯托克斯"),
        "无穷级数" to listOf("级数", "幂级数", "傅里叶", "收敛半径", "审敛")
    )

    /** 知识点的额外关键词：知识点名含该键（且未被全部否定）时，这些词并入该知识点的关键词。 */
    private val kpAliases = listOf(
        "数列的极限" to listOf("数列极限", "夹逼准则", "单调有界"),
        "函数的极限" to listOf("函数极限", "左极限", "右极限"),
        "无穷小与无穷大" to listOf("无穷小", "无穷大"),
        "极限存在准则" to listOf("两个重要极限", "重要极限", "夹逼准则", "单调有界准则"),
        "极限运算法则" to listOf("极限运算", "四则运算求极限"),
        "无穷小的比较" to listOf("等价无穷小", "高阶无穷小", "同阶无穷小", "低阶无穷小"),
        "连续性与间断点" to listOf("间断点", "可去间断点", "跳跃间断点"),
        "闭区间上连续函数" to listOf("介值定理", "零点定理", "最值定理", "一致连续"),
        "映射与函数" to listOf("映射", "反函数", "定义域"),
        "导数概念" to listOf("导数定义", "可导", "左右导数"),
        "导数的概念" to listOf("导数定义", "可导", "左右导数"),
        "求导法则" to listOf("复合函数求导", "链式法则", "隐函数求导", "参数方程求导"),
        "求导公式" to listOf("求导公式", "基本求导"),
        "高阶导数" to listOf("二阶导数", "n阶导数", "莱布尼茨公式"),
        "函数的微分" to listOf("微分定义", "可微"),
        "中值定理" to listOf("罗尔", "拉格朗日", "柯西中值"),
        "洛必达" to listOf("洛必达", "0/0", "∞/∞"),
        "泰勒" to listOf("泰勒", "麦克劳林", "佩亚诺", "拉格朗日余项"),
        "单调性" to listOf("单调区间", "单调递增", "单调递减"),
        "凹凸性" to listOf("拐点", "凸函数", "凹函数"),
        "极值" to listOf("驻点", "最大值最小值"),
        "曲率" to listOf("曲率半径"),
        "图形的描绘" to listOf("渐近线"),
        // 不定积分
        "不定积分的概念" to listOf("原函数"),
        "换元积分法" to listOf("换元", "凑微分", "三角代换", "根式代换"),
        "分部积分法" to listOf("分部积分", "udv"),
        "有理函数的积分" to listOf("有理函数", "部分分式", "真分式"),
        // 定积分
        "定积分的概念" to listOf("定积分定义", "黎曼和", "可积"),
        "微积分基本公式" to listOf("牛顿-莱布尼茨", "变限积分", "变上限积分", "积分上限函数"),
        "反常积分" to listOf("反常积分", "广义积分", "瑕积分"),
        "Γ函数" to listOf("伽马函数", "Γ函数"),
        "定积分的换元法" to listOf("定积分换元"),
        "元素法" to listOf("微元法"),
        // 定积分的应用
        "几何学上的应用" to listOf("旋转体", "平面图形面积", "弧长", "体积"),
        "物理学上的应用" to listOf("变力做功", "水压力", "做功"),
        "几何上的应用" to listOf("旋转体", "平面图形面积", "弧长", "体积"),
        "物理上的应用" to listOf("变力做功", "水压力", "做功"),
        // 微分方程
        "微分方程的基本概念" to listOf("通解", "特解", "初始条件"),
        "可分离变量" to listOf("可分离变量"),
        "齐次方程" to listOf("齐次方程", "齐次微分方程"),
        "一阶线性" to listOf("一阶线性微分方程", "常数变易法", "伯努利方程"),
        "一阶微分方程" to listOf("一阶微分方程"),
        "可降阶" to listOf("可降阶"),
        "高阶线性微分方程" to listOf("线性微分方程解的结构"),
        "常系数齐次" to listOf("特征方程", "特征根"),
        "常系数非齐次" to listOf("待定系数法"),
        "二阶线性微分方程" to listOf("二阶线性"),
        // 向量与空间解析几何
        "向量及其线性运算" to listOf("向量运算", "方向余弦"),
        "数量积" to listOf("点积", "向量积", "叉积", "混合积"),
        "平面及其方程" to listOf("平面方程", "法向量", "点法式"),
        "空间直线" to listOf("方向向量", "直线方程"),
        "曲面及其方程" to listOf("旋转曲面", "柱面", "椭球面"),
        "空间曲线" to listOf("投影柱面"),
        // 多元函数微分
        "多元函数的基本概念" to listOf("二元函数", "多元函数的极限"),
        "偏导数" to listOf("高阶偏导"),
        "全微分" to listOf("全微分"),
        "复合函数" to listOf("链式法则"),
        "隐函数的求导" to listOf("隐函数求导"),
        "几何应用" to listOf("切平面", "法线"),
        "方向导数与梯度" to listOf("方向导数", "梯度", "grad"),
        "多元函数的极值" to listOf("条件极值", "拉格朗日乘数"),
        // 重积分
        "二重积分" to listOf("二重积分", "极坐标", "交换积分次序", "累次积分"),
        "三重积分" to listOf("三重积分", "柱面坐标", "球面坐标"),
        "重积分的应用" to listOf("曲面面积", "质心", "转动惯量"),
        // 曲线积分与曲面积分
        "对弧长的曲线积分" to listOf("第一类曲线积分", "弧长曲线积分"),
        "对坐标的曲线积分" to listOf("第二类曲线积分"),
        "格林公式" to listOf("格林公式", "与路径无关"),
        "对面积的曲面积分" to listOf("第一类曲面积分"),
        "对坐标的曲面积分" to listOf("第二类曲面积分"),
        "曲面积分" to listOf("第一类曲面积分", "第二类曲面积分"),
        "高斯公式" to listOf("高斯公式", "斯托克斯", "散度", "旋度"),
        // 无穷级数
        "常数项级数" to listOf("常数项级数", "部分和", "级数收敛"),
        "审敛法" to listOf("审敛", "比较判别", "比值判别", "交错级数", "莱布尼茨判别", "正项级数"),
        "幂级数" to listOf("幂级数", "收敛半径", "收敛域", "阿贝尔"),
        "展开成幂级数" to listOf("泰勒级数", "麦克劳林级数"),
        "傅里叶" to listOf("傅里叶", "狄利克雷")
    )

    /**
     * AI 给出的节名 [aiKp] 能对上目录时直接采用；否则按题面关键词与公式符号加权得分归类，
     * 章得分不足时才用 AI 给出的章名 [aiChapter] 定章。
     */
    fun classify(
        text: String,
        chapters: List<Chapter>,
        kps: List<KnowledgePoint>,
        aiChapter: String = "",
        aiKp: String = ""
    ): Match {
        // Removes '$' and whitespace and lowercases, so keywords (normalized the same way in
        // keywordScore) and LaTeX markers match regardless of spacing.
        val s = norm(text)
        fun chName(id: Long) = chapters.firstOrNull { it.id == id }?.name.orEmpty()
        // 1) AI 节名命中目录 → 直接采用
        matchIndex(aiKp, kps.map { it.name })?.let {
            // An AI section hint that names a catalog entry wins outright, before any scoring, and
            // is reported with the fixed SCORE_AI_KP.
            val k = kps[it]
            return Match(k.chapterId, k.id, chName(k.chapterId), k.name, SCORE_AI_KP)
        }
        // 2) 全部知识点按关键词加权得分
        val bestKp = kps
            .map { it to (keywordScore(s, kpKeywords(it.name)) + symbolScore(s, byKp = it.name)) }
            .maxByOrNull { it.second }
        // Global pass: a strong enough section also settles the chapter. On equal scores
        // maxByOrNull keeps the first section in kps order.
        if (bestKp != null && bestKp.second >= MIN_KP_SCORE) {
            val k = bestKp.first
            return Match(k.chapterId, k.id, chName(k.chapterId), k.name, bestKp.second)
        }
        // 3) 最佳章；得分不足时改用 AI 章名（得分取该章自己的得分）
        val chapterScores = chapters
            .map { it to (keywordScore(s, chapterKeywords(it.name)) + symbolScore(s, byChapter = it.name)) }
        val bestChapter = chapterScores.maxByOrNull { it.second }
        // The AI chapter hint is consulted only when no chapter reaches MIN_CHAPTER_SCORE. Its
        // reported score is that chapter's own computed score, which can be 0.
        val (chapter, chapterScore) = if (bestChapter == null || bestChapter.second < MIN_CHAPTER_SCORE) {
            val hinted = matchIndex(aiChapter, chapters.map { it.name })?.let { chapters[it] }
            hinted to (chapterScores.firstOrNull { hinted != null && it.first.id == hinted.id }?.second ?: 0)
        } else {
            bestChapter.first to bestChapter.second
        }
        // Neither scoring nor the hint produced a chapter, so the result is the empty Match that
        // describe renders as "未归类".
        val ch = chapter ?: return Match()
        // 4) 章内找节
        val ckps = kps.filter { it.chapterId == ch.id }
        // This pass runs only after the global pass failed. It limits candidates to the chosen
        // chapter, so the lower bar of 3 can still place a section by, for example, a single
        // 2-character keyword.
        val bestCkp = ckps
            .map { it to (keywordScore(s, kpKeywords(it.name)) + symbolScore(s, byKp = it.name)) }
            .maxByOrNull { it.second }
        return if (bestCkp != null && bestCkp.second >= MIN_KP_IN_CHAPTER_SCORE) {
            // The combined score adds the chapter score and the section score.
            Match(ch.id, bestCkp.first.id, ch.name, bestCkp.first.name, chapterScore + bestCkp.second)
        } else {
            Match(ch.id, null, ch.name, "", chapterScore)
        }
    }

    // 名字→目录命中。返回 candidates 下标，无命中返回 null。
    // 命中必须有名字证据（精确 / 直接包含 / 去虚词后包含 / 字相似度 ≥ 阈值），不退而取"最像"的那个。
    private const val SIMILARITY_THRESHOLD = 0.5f
    private const val SCORE_AI_KP = 100

    /**
     * Returns an index only on name evidence, trying these in order: exact match after stripping
     * numbering, substring containment, containment after removing stop words, then bigram
     * similarity of at least 0.5.
     */
    fun matchIndex(raw: String, candidates: List<String>): Int? {
        val q = stripNumbering(raw.trim()).trim()
        if (q.isBlank()) return null
        val cn = candidates.map { stripNumbering(it).trim() }
        // Candidates are compared in number-stripped form, so "2.1 数列的极限" exactly matches the hint
        // "数列的极限".
        cn.indexOf(q).takeIf { it >= 0 }?.let { return it }                 // 精确
        val qs = stripStopwords(q)
        // 子串命中：直接包含，或去虚词后包含；多个命中时取去虚词后最长的候选
        val sub = mutableListOf<Int>()
        // Raw containment in either direction is tried only for hints of 3 or more characters, so
        // a 1–2 character hint cannot pull in every name that contains it.
        if (q.length >= MIN_HINT_LENGTH) cn.forEachIndexed { i, t -> if (t.contains(q) || q.contains(t)) sub.add(i) }
        if (qs.length >= MIN_HINT_LENGTH) cn.forEachIndexed { i, t ->
            val ts = stripStopwords(t)
            // Skips candidates made only of stop words, since an empty string is contained in
            // every hint.
            if (ts.isNotEmpty() && (ts.contains(qs) || qs.contains(ts))) sub.add(i)
        }
        // The list can hold duplicates, which distinct removes. Among the hits the longest
        // stop-word-stripped name wins, so the most specific section is preferred, and ties go to
        // the earlier candidate.
        sub.distinct().maxByOrNull { stripStopwords(cn[it]).length }?.let { return it }
        // 字相似度兜底（两边都去虚词后再算）
        if (qs.length >= MIN_HINT_LENGTH) {
            // Bigram fallback. For example, dice("数列极限", "函数极限") shares only "极限" out of 3+3
            // bigrams, giving 2·1/6 ≈ 0.33, which is below the threshold, so no match.
            val best = cn.mapIndexed { i, t -> i to dice(qs, stripStopwords(t)) }
                .maxByOrNull { it.second }
            if (best != null && best.second >= SIMILARITY_THRESHOLD) return best.first
        }
        return null                                                          // 无名字证据
    }

    /**
     * Strips a leading outline number plus any following dots, "、" or spaces, e.g. "1.2.3、函数的极限"
     * becomes "函数的极限".
     */
    fun stripNumbering(name: String): String =
        name.replace(Regex("^\\d+(?:\\.\\d+)*[\\.、\\s]*"), "").trim()

    /** 关键词加权得分：命中更长的关键词权重更高；命中词里被另一命中词包含的短词不单独计分。 */
    fun keywordScore(text: String, keywords: List<String>): Int {
        // Keywords shorter than 2 characters after normalization are ignored, and distinct stops
        // duplicated aliases from counting twice.
        val hits = keywords.map { norm(it) }.filter { it.length >= 2 && text.contains(it) }.distinct()
        if (hits.isEmpty()) return 0
        // A hit contained in a longer hit is dropped. For example, "无穷小" and "等价无穷小" both hit, but
        // only "等价无穷小" counts, giving 5+1 = 6.
        return hits.filter { k -> hits.none { other -> other != k && other.contains(k) } }.sumOf { weight(it) }
    }

    private fun weight(kw: String): Int = kw.length + 1

    /**
     * 公式符号加权得分：题面含某条规则的记号，且候选章 [byChapter] 或候选节 [byKp]
     * 与规则的章 / 节同一主题（见 [sameTopic]）时，加该规则的权重。
     */
    fun symbolScore(text: String, byChapter: String = "", byKp: String = ""): Int =
        symbolRules.filter { rule ->
            text.contains(rule.marker) &&
                ((byChapter.isNotBlank() && sameTopic(byChapter, rule.chapter)) ||
                    (byKp.isNotBlank() && rule.kp.isNotBlank() && sameTopic(byKp, rule.kp)))
        }.sumOf { it.weight }

    /**
     * 候选名 [catalogName] 与规则名 [fragment] 是否同一主题：两者相等，或一方包含另一方
     * 且被包含方并非每处出现都被否定（前字符 '不'/'非'/'无'，见 [allNegated]）。
     */
    private fun sameTopic(catalogName: String, fragment: String): Boolean {
        // Only the catalog side is stripped of numbering, because rule names carry none.
        val a = stripNumbering(catalogName).trim()
        val b = fragment.trim()
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // The negation check keeps related names apart. "定积分" appears in "不定积分" only after '不', so
        // a "\int" rule for one never scores the other, while "定积分的应用" still shares the "定积分"
        // rules.
        return (a.contains(b) && !allNegated(a, b)) ||
            (b.contains(a) && !allNegated(b, a))
    }

    /**
     * [catalogName] 含别名键 [key]，且 [key] 并非每处出现都被否定（前字符 '不'/'非'/'无'）。
     */
    private fun aliasApplies(catalogName: String, key: String): Boolean {
        val a = stripNumbering(catalogName).trim()
        if (a.isEmpty() || key.isEmpty()) return false
        // Accepts a key found in the name unless every occurrence is negated. This is why the
        // "定积分" chapter aliases are not merged into a chapter named "不定积分".
        return (a == key || a.contains(key)) && !allNegated(a, key)
    }

    /**
     * Cached by the raw name, numbering included. The list holds both the raw and the stripped
     * name so either form in the text can hit.
     */
    private fun kpKeywords(name: String): List<String> = synchronized(kpKeywordCache) {
        kpKeywordCache.getOrPut(name) {
            val clean = stripNumbering(name)
            val extra = kpAliases.filter { aliasApplies(clean, it.first) }.flatMap { it.second }
            listOf(name, clean) + extra
        }
    }

    /**
     * Not cached; the name is passed unstripped, and aliasApplies strips numbering itself before
     * comparing.
     */
    private fun chapterKeywords(name: String): List<String> =
        listOf(name) + chapterAliases.filter { aliasApplies(name, it.first) }.flatMap { it.second }

    /**
     * [shorter] 在 [longer] 的每一处出现前都紧跟否定字（'不'/'非'/'无'）→ true。无出现 false。
     */
    private fun allNegated(longer: String, shorter: String): Boolean {
        if (shorter.isEmpty() || shorter.length > longer.length) return false
        var found = false
        var from = 0
        // Advancing by one position after each hit also examines overlapping occurrences.
        while (from <= longer.length - shorter.length) {
            val i = longer.indexOf(shorter, from)
            if (i < 0) break
            val prev = if (i > 0) longer[i - 1] else null
            // An occurrence at the very start, or after any other character, counts as affirmative
            // and ends the check at once.
            if (prev == null || (prev != '不' && prev != '非' && prev != '无')) return false
            from = i + 1
            found = true
        }
        // True only if at least one occurrence exists and all of them were negated.
        return found
    }

    private fun norm(s: String): String = s.replace("$", "").replace(Regex("\\s+"), "").lowercase()
    private fun stripStopwords(s: String): String = STOPWORDS.fold(s) { acc, w -> acc.replace(w, "") }

    /** 字符 2-gram Dice 相似度（不分词，适合中文）。 */
    fun dice(a: String, b: String): Float {
        if (a.isEmpty() || b.isEmpty()) return 0f
        if (a == b) return 1f
        // Bigrams are collected as sets, so repeated pairs count once in the Dice formula.
        fun grams(x: String) = if (x.length < 2) emptySet() else (0..x.length - 2).map { x.substring(it, it + 2) }.toSet()
        val ga = grams(a); val gb = grams(b)
        // Reached only when one side is a single character: a containment gives a fixed 0.8,
        // otherwise 0.
        if (ga.isEmpty() || gb.isEmpty()) return if (a.contains(b) || b.contains(a)) 0.8f else 0f
        val inter = ga.intersect(gb).size
        // For example, "函数极限" against "函数的极限" (4 bigrams) shares "函数" only: 2·1/(3+4) ≈ 0.29.
        return 2f * inter / (ga.size + gb.size)
    }

    // 公式符号 → (所在章, 所在节, 权重)。匹配即加该权重给对应章/节（见 symbolScore）。
    private data class SymbolRule(val marker: String, val chapter: String, val kp: String = "", val weight: Int)
}
