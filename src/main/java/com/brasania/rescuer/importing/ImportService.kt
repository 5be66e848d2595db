/*
 * Normalizes parsed questions into Question records, stores them, and can later backfill missing
 * chapter and knowledge-point links. Each public path first loads a Catalog of all chapters and
 * knowledge points, then matches stem text against it with QuestionClassifier. The private
 * toQuestion cleans the LaTeX fields, clamps difficulty, and derives topic tags and verification
 * status. importIds drops blank stems, applies forced ids, inserts every item and then records one
 * ImportBatch, while reclassifyUnclassified reruns the same classifier over stored questions that
 * lack a chapter or knowledge point.
 */
package com.brasania.rescuer.importing

import com.brasania.rescuer.ai.ParsedQuestion
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.ImportBatch
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.QuestionClassifier
import com.brasania.rescuer.domain.TopicTags

/**
 * 把解析出的题目（无论文本还是 AI 返回）规范化并入库。
 */
class ImportService(private val repo: Repository) {

    suspend fun import(
        parsed: List<ParsedQuestion>,
        source: QuestionSource,
        batchName: String?,
        forceChapterId: Long? = null,
        forceKpId: Long? = null
    ): Int = importIds(parsed, source, batchName, forceChapterId, forceKpId).size

    /** 入库并返回新题 id 列表。 */
    suspend fun importIds(
        parsed: List<ParsedQuestion>,
        source: QuestionSource,
        batchName: String?,
        forceChapterId: Long? = null,
        forceKpId: Long? = null
    ): List<Long> {
        val cat = catalog()
        val items = parsed.filter { it.stem.isNotBlank() }.map { p ->
            val q = toQuestion(p, source, cat)      // 该方法返回"当前条目"的 Question
            // A non-null forced id replaces the classifier's choice, and a null one keeps it.
            q.copy(chapterId = forceChapterId ?: q.chapterId,
                   knowledgePointId = forceKpId ?: q.knowledgePointId)
        }
        // Returning here means no batch row is written when nothing is inserted.
        if (items.isEmpty()) return emptyList()
        val ids = repo.questionDao.insertAll(items)
        // The batch count is the number of items after blank stems are dropped, and a null
        // batchName is stored as an empty string.
        repo.importBatchDao.insert(ImportBatch(0L, source.name.lowercase(), batchName.orEmpty(), items.size))
        return ids
    }

    /** 单题转换为 Question（不入库）。 */
    suspend fun toQuestion(p: ParsedQuestion, source: QuestionSource): Question = toQuestion(p, source, catalog())

    /** 对未定位(chapterId/kp 为 null)的题，用当前分类器按题干回填章节与知识点。 */
    suspend fun reclassifyUnclassified(limit: Int = 500): Int {
        val cat = catalog()
        // With no chapters the classifier has nothing to match, so stored questions are not read
        // at all.
        if (cat.chapters.isEmpty()) return 0
        val kpById = cat.kps.associateBy { it.id }
        var changed = 0
        // The limit applies after filtering, so one call updates at most 500 incomplete questions
        // by default.
        repo.questionDao.getAll().filter { it.chapterId == null || it.knowledgePointId == null }.take(limit).forEach { q ->
            val chapterName = q.chapterId?.let { id -> cat.chapters.firstOrNull { it.id == id }?.name }.orEmpty()
            val m = QuestionClassifier.classify(
                if (q.stemLatex.isBlank()) q.stemRaw else q.stemLatex, cat.chapters, cat.kps, chapterName
            )
            val chapterId = q.chapterId ?: m.chapterId
            // An existing knowledge point is kept. Otherwise the classifier's pick is accepted
            // only if it belongs to the resolved chapter, so with chapter 3 and a suggested point
            // whose chapterId is 5, kpId becomes null.
            val kpId = when {
                q.knowledgePointId != null -> q.knowledgePointId
                chapterId == null -> m.knowledgePointId
                else -> m.knowledgePointId?.takeIf { kpById[it]?.chapterId == chapterId }
            }
            // Only rows whose links actually change are written and counted.
            if (chapterId != q.chapterId || kpId != q.knowledgePointId) {
                val label = kpId?.let { kpById[it]?.name }.orEmpty()
                // Tags come from the new knowledge point's name, and the old tags are kept when
                // that yields nothing.
                val topics = TopicTags.fromName(label).ifBlank { q.topics }
                repo.questionDao.update(q.copy(chapterId = chapterId, knowledgePointId = kpId, topics = topics))
                changed++
            }
        }
        return changed
    }

    private class Catalog(val chapters: List<Chapter>, val kps: List<KnowledgePoint>)
    private suspend fun catalog() = Catalog(repo.chapterDao.getAll(), repo.knowledgePointDao.getAll())

    private fun toQuestion(p: ParsedQuestion, source: QuestionSource, cat: Catalog): Question {
        /**
         * The parser's own chapter and knowledge-point text are passed as hints alongside the
         * stem.
         */
        val m = QuestionClassifier.classify(p.stem, cat.chapters, cat.kps, p.chapter, p.knowledgePoint)
        // 知识点名：优先分类器命中的知识点名，回退解析给的 p.knowledgePoint。
        val kpName = m.knowledgePointName.ifBlank { p.knowledgePoint }
        // 题型关键词标签：优先取知识点名，为空时回退按题干提取。
        val topics = TopicTags.fromName(kpName).ifBlank { TopicTags.fromName(p.stem) }
        return Question(
            stemLatex = LatexNormalizer.cleanLatex(p.stem),
            stemRaw = p.stem,  // 原文题干
            answerLatex = LatexNormalizer.cleanLatex(p.answer),
            solutionLatex = LatexNormalizer.cleanLatex(p.solution),
            standardLatex = LatexNormalizer.cleanLatex(p.standard),
            hint1 = LatexNormalizer.cleanLatex(p.hint1),
            hint2 = LatexNormalizer.cleanLatex(p.hint2),
            questionType = parseType(p.type),
            difficulty = p.difficulty.coerceIn(1, 5),
            source = source,
            aiGenerated = source == QuestionSource.AI,
            verifyStatus = if (p.answer.isBlank()) "suspect" else "confirmed",
            chapterId = m.chapterId,
            knowledgePointId = m.knowledgePointId,
            topics = topics
        )
    }

    /**
     * Matching is on trimmed, lowercased text, and any unrecognized or blank type becomes CALC.
     */
    private fun parseType(t: String): QuestionType = when (t.trim().lowercase()) {
        "填空", "blank", "fill", "\u586b\u7a7a\u9898" -> QuestionType.BLANK
        "证明", "proof", "\u8bc1\u660e\u9898" -> QuestionType.PROOF
        "选择", "choice", "\u9009\u62e9\u9898" -> QuestionType.CHOICE
        else -> QuestionType.CALC
    }
}
