/*
 * Turns model replies from the injected `ask` call into stored questions tagged with chapter and
 * knowledge-point names. For single and multi knowledge-point generation, generateRaw asks in
 * batches, then persistIds runs verifyAnswers and hands the result to the shared importService
 * with source AI. Multi-point methods split the requested count with distribute and report
 * cumulative progress across sub-batches. Variant methods build prompts from an existing
 * question's stem and answer. verifyAnswers reads SettingsHub on every call, so toggling
 * cross-verification takes effect on the next batch.
 */
package com.brasania.rescuer.generation

import com.brasania.rescuer.ai.AiJson
import com.brasania.rescuer.ai.ParsedQuestion
import com.brasania.rescuer.ai.VerificationRunner
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.VerifyStatus
import com.brasania.rescuer.importing.ImportPrompts
import com.brasania.rescuer.importing.ImportService
import com.brasania.rescuer.settings.SettingsHub
import kotlin.math.min

/**
 * AI 生成：按知识点 / 文字描述生成题目并落库（来源 AI），
 * 以及"基于错题变式"；支持按配额分配的"交错混合出题"。
 */
class QuestionGenerator(
    private val repo: Repository,
    private val ask: suspend (String) -> String,
    private val verifier: VerificationRunner = VerificationRunner(ask)   // 生成题双路交叉校验
) {

    /**
     * Built once from the same repository, so every saving path in this class goes through this
     * one importer.
     */
    private val importService = ImportService(repo)

    /** 按已选知识点生成 [count] 道题，[difficulty] 为难度，默认 3。 */
    suspend fun generateByKnowledgePoint(
        kpId: Long, count: Int, difficulty: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }   // (已生成, 总数)
    ): Int = generateByKnowledgePointIds(kpId, count, difficulty, onProgress).size

    /** 同 [generateByKnowledgePoint]，但返回落库后的题目 id 列表。 */
    suspend fun generateByKnowledgePointIds(
        kpId: Long, count: Int, difficulty: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): List<Long> {
        // An unknown knowledge point returns an empty list before any model call. A missing
        // chapter leaves forceChapterId null.
        val kp = repo.knowledgePointDao.getById(kpId) ?: return emptyList()
        val chapter = repo.chapterDao.getById(kp.chapterId)
        val parsed = generateRaw(kpId, count, difficulty) { got -> onProgress(got, count) }
        // Reports completion at the full count even when the model returned fewer questions than
        // asked.
        onProgress(count, count)
        return persistIds(parsed, forceChapterId = chapter?.id, forceKpId = kp.id)
    }

    /**
     * 交错混合出题：
     * 把 [count] 按配额尽量均匀分摊到各 [kpIds]，逐个知识点生成后**混入同一结果**。
     * 各批按各自的知识点/章节落库。
     * 返回落库的题目 id 列表。
     */
    suspend fun generateByKnowledgePoints(
        kpIds: List<Long>, count: Int, difficulty: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }   // (已生成, 总数)
    ): List<Long> {
        if (kpIds.isEmpty() || count <= 0) return emptyList()
        // For example, 10 over 3 points gives [4, 3, 3]. When count is smaller than the number of
        // points, the trailing quotas are 0 and skipped below.
        val quota = distribute(count, kpIds.size)
        val allIds = mutableListOf<Long>()
        var done = 0
        kpIds.forEachIndexed { i, kpId ->
            val q = quota[i]
            if (q <= 0) return@forEachIndexed
            // 单个子批次的生成事件计入"总生成进度"。
            allIds += generateByKnowledgePointIds(kpId, q, difficulty) { got, _ -> onProgress(done + got, count) }
            // Advances by the quota, not by ids actually stored, so progress still reaches count
            // when a batch came back short.
            done += q
            onProgress(done, count)
        }
        return allIds
    }

    /**
     * 把 [total] 均匀分摊到 [parts] 份，余数依次多给前面的份（保证总和 == total）。
     * 例：distribute(10, 3) = [4, 3, 3]；distribute(7, 3) = [3, 2, 2]。
     */
    internal fun distribute(total: Int, parts: Int): List<Int> {
        if (parts <= 0) return emptyList()
        val base = total / parts
        val extra = total % parts
        // distribute(7, 3) gives base 2 and extra 1, so index 0 gets 3 and the rest get 2, summing
        // to 7.
        return List(parts) { idx -> base + if (idx < extra) 1 else 0 }
    }

    /** 逐个知识点生成但**不落库**，返回原始 [ParsedQuestion] 列表。 */
    suspend fun buildQuestionsByKnowledgePoints(
        kpIds: List<Long>, count: Int, difficulty: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }   // (已生成, 总数)
    ): List<ParsedQuestion> {
        if (kpIds.isEmpty() || count <= 0) return emptyList()
        val quota = distribute(count, kpIds.size)
        val out = mutableListOf<ParsedQuestion>()
        var done = 0
        kpIds.forEachIndexed { i, kpId ->
            val q = quota[i]
            if (q <= 0) return@forEachIndexed
            // Nothing is saved here, so answers are verified directly; saving paths verify inside
            // persistIds instead.
            out += verifyAnswers(generateRaw(kpId, q, difficulty) { got -> onProgress(done + got, count) })
            done += q
            onProgress(done, count)
        }
        return out
    }

    /**
     * 生成单个知识点题目的"纯生成"部分：分批请求模型、合并解析、回填章节/知识点名称、
     * 并截取到 [count] 道（答案校验由调用方做：落库走 [persistIds]）。**不落库**。逐批发进度。
     */
    private suspend fun generateRaw(
        kpId: Long, count: Int, difficulty: Int,
        onProgress: (Int) -> Unit = {}
    ): List<ParsedQuestion> {
        val kp = repo.knowledgePointDao.getById(kpId) ?: return emptyList()
        val chapter = repo.chapterDao.getById(kp.chapterId)
        val all = mutableListOf<ParsedQuestion>()
        var made = 0
        // made grows by the requested batch size, not by parsed results, so a short reply is never
        // re-requested and the result can hold fewer than count. For example, count 12 asks for 5,
        // 5, then 2.
        while (made < count) {
            val cur = min(5, count - made)     // 每批最多 5 道
            onProgress(made)
            val prompt = GenerationPrompts.byKnowledgePoint(kp.name, cur, difficulty)
            val parsed = AiJson.parseQuestions(ask(prompt))
            // A missing chapter is written as an empty name rather than null.
            all += parsed.map { it.copy(chapter = chapter?.name ?: "", knowledgePoint = kp.name) }
            made += cur
        }
        onProgress(count)
        // Trims any surplus when the model returns more than a batch asked for.
        return all.take(count)
    }

    /** 按文字描述生成，落库并返回数量。 */
    suspend fun generateByDescription(desc: String, count: Int): Int {
        val prompt = GenerationPrompts.byDescription(desc, count)
        // Only the count is enforced; no chapter or knowledge point is forced onto these
        // questions.
        val parsed = AiJson.parseQuestions(ask(prompt)).take(count)
        return persist(parsed)
    }

    /** 基于错题最多的知识点，生成 [count] 道变式题。 */
    suspend fun generateVariantsFromMistakes(count: Int): Int {
        // Picks the knowledge point with the most wrong attempts. sortedByDescending is stable, so
        // ties keep the stats order.
        val topKp = repo.attemptDao.statsByKnowledgePoint().sortedByDescending { it.wrong }.firstOrNull()
            ?: return 0
        val kp = repo.knowledgePointDao.getById(topKp.kp) ?: return 0
        val chapter = repo.chapterDao.getById(kp.chapterId)
        // The seed is the first stored question of that point. With none, nothing is generated and
        // 0 is returned.
        val seed = repo.questionDao.getByKnowledgePoint(topKp.kp).firstOrNull() ?: return 0
        val prompt = GenerationPrompts.variantsFromMistake(seed.stemLatex, seed.answerLatex, count)
        val parsed = AiJson.parseQuestions(ask(prompt)).take(count)
            .map { it.copy(chapter = chapter?.name ?: "", knowledgePoint = kp.name) }
        return persist(parsed)
    }

    /** 针对单道题生成变式，关联到原题所属知识点/章节。 */
    suspend fun generateVariant(question: Question, count: Int = 1): Int {
        val kp = question.knowledgePointId?.let { repo.knowledgePointDao.getById(it) }
        val chapter = kp?.let { repo.chapterDao.getById(it.chapterId) }
        val prompt = GenerationPrompts.variantsFromMistake(question.stemLatex, question.answerLatex, count)
        val parsed = AiJson.parseQuestions(ask(prompt)).take(count)
            .map { it.copy(chapter = chapter?.name ?: "", knowledgePoint = kp?.name ?: "") }
        // The ids forced on save come from the original question, even if the knowledge-point
        // lookup failed.
        return persist(parsed, forceChapterId = question.chapterId, forceKpId = question.knowledgePointId)
    }

    /**
     * 针对一组错题生成变式题：每道原题各生成 count / 题数（至少 1）道变式。
     * 变式沿用原题的知识点/章节。返回落库的题目 id 列表。
     */
    suspend fun generateVariantsFromQuestions(
        questions: List<Question>, count: Int,
        onProgress: (Int, Int) -> Unit = { _, _ -> }   // (已处理原题数, 原题总数)
    ): List<Long> {
        if (questions.isEmpty()) return emptyList()
        // Integer division: count 7 over 3 seeds gives 2 each, 6 total. Count 2 over 3 seeds gives
        // 1 each, 3 total, so the total can exceed count.
        val perSeed = (count / questions.size).coerceAtLeast(1)
        val allIds = mutableListOf<Long>()
        questions.forEachIndexed { i, seed ->
            val kp = seed.knowledgePointId?.let { repo.knowledgePointDao.getById(it) }
            val chapter = kp?.let { repo.chapterDao.getById(it.chapterId) }
            val prompt = GenerationPrompts.variantsFromMistake(seed.stemLatex, seed.answerLatex, perSeed)
            val parsed = AiJson.parseQuestions(ask(prompt)).take(perSeed)
                .map { it.copy(chapter = chapter?.name ?: "", knowledgePoint = kp?.name ?: "") }
            allIds += persistIds(parsed, forceChapterId = seed.chapterId, forceKpId = seed.knowledgePointId)
            // Progress counts seeds handled, not questions produced.
            onProgress(i + 1, questions.size)
        }
        return allIds
    }

    /** 取题库错题中的前 [topN] 道，针对它们生成变式并落库。 */
    suspend fun generateVariantsFromTopMistakes(
        count: Int, topN: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }   // (已处理原题数, 原题总数)
    ): List<Long> {
        val mistakes = repo.questionDao.getMistakes()
        if (mistakes.isEmpty()) return emptyList()
        // Seeds follow the order getMistakes returns.
        val seeds = mistakes.take(topN)
        return generateVariantsFromQuestions(seeds, count, onProgress)
    }

    private suspend fun persist(parsed: List<ParsedQuestion>, forceChapterId: Long? = null, forceKpId: Long? = null): Int =
        persistIds(parsed, forceChapterId, forceKpId).size

    /** 落库并返回题目 id 列表。 */
    private suspend fun persistIds(parsed: List<ParsedQuestion>, forceChapterId: Long? = null, forceKpId: Long? = null): List<Long> =
        if (parsed.isEmpty()) emptyList()
        else importService.importIds(verifyAnswers(parsed), QuestionSource.AI, "AI 生成", forceChapterId, forceKpId)

    /**
     * 生成题双路交叉校验：对每道有答案的题让模型**独立做题**，
     * 结果确认且与生成答案等价一致才保留答案，否则清空答案。
     * 仅在设置开启时生效。
     */
    private suspend fun verifyAnswers(parsed: List<ParsedQuestion>): List<ParsedQuestion> {
        val s = SettingsHub.value
        // With cross-verification off, parsed questions pass through untouched.
        if (!s.crossVerify) return parsed
        return parsed.map { q ->
            if (q.answer.isBlank()) return@map q
            val result = verifier.verify(
                ImportPrompts.solveForAnswer(q.stem),
                s.crossVerifyTimes.coerceAtLeast(2)
            )
            // Only the first verified answer is compared. Any other status, an empty answer list
            // or a mismatch clears the answer but keeps the question.
            val ok = result.status == VerifyStatus.CONFIRMED &&
                result.answers.isNotEmpty() &&
                LatexNormalizer.equivalent(q.answer, result.answers.first())
            if (ok) q else q.copy(answer = "")   // 答案存疑 → 清空
        }
    }
}
