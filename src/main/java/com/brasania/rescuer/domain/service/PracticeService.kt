package com.brasania.rescuer.domain.service

import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptMode
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.ReviewScheduler
import com.brasania.rescuer.domain.TopicTags
import com.brasania.rescuer.settings.SettingsHub

/**
 * Practice and review operations: browse questions by chapter, type or topic, judge answers
 * and update review stages.
 */
class PracticeService(
    private val repo: Repository,
    private val schedulerOverride: ReviewScheduler? = null,
) {

    /**
     * Evaluated on every access, so a settings change applies on the next call without rebuilding
     * the service; submitReview reads it twice, once for advance and once for isMastered.
     */
    private val scheduler: ReviewScheduler
        get() = schedulerOverride ?: ReviewScheduler.fromSettings(SettingsHub.value.reviewIntervals)

    suspend fun byChapter(chapterId: Long) = repo.questionDao.getByChapter(chapterId)

    suspend fun byType(type: QuestionType) = repo.questionDao.getByType(type)

    suspend fun byTopic(topic: String): List<Question> =
        repo.questionDao.getAll().filter { topic in TopicTags.split(it.topics) }

    suspend fun byTopics(topics: List<String>): List<Question> {
        // No topics means no filter: every question is returned, not none.
        if (topics.isEmpty()) return repo.questionDao.getAll()
        val set = topics.toSet()
        return repo.questionDao.getAll().filter { q -> TopicTags.split(q.topics).any { it in set } }
    }

    /**
     * A negative limit makes take throw; a limit above the total returns everything.
     */
    suspend fun random(limit: Int): List<Question> = repo.questionDao.getAll().shuffled().take(limit)

    /**
     * Build a mock exam: the question pool filtered to the requested chapters, optionally one
     * question type, shuffled and capped at [count].
     */
    suspend fun buildMockExam(chapterIds: List<Long>, type: QuestionType?, count: Int): List<Question> {
        var pool = repo.questionDao.getAll()
        // An empty chapter list keeps every chapter; a count above the pool size returns the whole
        // pool, and a negative count makes take throw.
        if (chapterIds.isNotEmpty()) pool = pool.filter { it.chapterId in chapterIds }
        if (type != null) pool = pool.filter { it.questionType == type }
        return pool.shuffled().take(count)
    }

    /** LaTeX-normalized comparison of the user's answer with the correct one. */
    suspend fun judgeSmallQuestion(userAnswer: String, correctAnswer: String): Boolean =
        LatexNormalizer.equivalent(userAnswer, correctAnswer)

    /** Record an attempt in the given mode. */
    suspend fun recordAttempt(
        questionId: Long,
        result: AttemptResult,
        mode: AttemptMode = AttemptMode.PRACTICE,
    ) {
        repo.attemptDao.insert(Attempt(questionId = questionId, mode = mode, result = result))
    }

    /**
     * Practice submit: record the attempt. A wrong answer also makes the question due now,
     * leaving its review stage unchanged.
     */
    suspend fun submitResult(questionId: Long, result: AttemptResult) {
        // An unknown id returns before anything is recorded, so no attempt exists without its
        // question.
        val q = repo.questionDao.getById(questionId) ?: return
        recordAttempt(questionId, result, AttemptMode.PRACTICE)
        // A correct practice answer leaves nextReviewAt and reviewStage as they were.
        if (result == AttemptResult.CORRECT) return
        // Bring the question forward into the current review list.
        repo.questionDao.update(q.copy(nextReviewAt = System.currentTimeMillis()))
    }

    /** Review-mode submit: advance the spaced-repetition clock. */
    suspend fun submitReview(questionId: Long, result: AttemptResult, now: Long = System.currentTimeMillis()) {
        val q = repo.questionDao.getById(questionId) ?: return
        val correct = result == AttemptResult.CORRECT
        recordAttempt(questionId, result, AttemptMode.REVIEW)
        // The day count becomes milliseconds at 86_400_000 per day, so 3 days adds 259_200_000 to
        // now.
        val (stage, days) = scheduler.advance(q.reviewStage, correct)
        repo.questionDao.update(
            // days converted to milliseconds
            q.copy(reviewStage = stage, nextReviewAt = now + days * 86_400_000L, mastered = scheduler.isMastered(stage))
        )
    }

    /** One-tap mastered: stage set to the stage count, the mastered flag and the mastered recall date. */
    suspend fun markMastered(questionId: Long, now: Long = System.currentTimeMillis()) {
        val q = repo.questionDao.getById(questionId) ?: return
        recordAttempt(questionId, AttemptResult.CORRECT, AttemptMode.REVIEW)
        repo.questionDao.update(
            q.copy(reviewStage = scheduler.stageCount, mastered = true, nextReviewAt = scheduler.masteredRecallAt(now))
        )
    }

    /**
     * Manually set a question's review stage: the due date comes from the scheduler's
     * interval for that stage and the mastered flag from the scheduler's rule.
     */
    suspend fun setStage(questionId: Long, stage: Int, now: Long = System.currentTimeMillis()) {
        val q = repo.questionDao.getById(questionId) ?: return
        // The clamped stage, not the raw argument, is stored and used for the due date.
        val target = scheduler.clampStage(stage)
        repo.questionDao.update(
            q.copy(reviewStage = target, nextReviewAt = scheduler.dueAtForStage(target, now), mastered = scheduler.isMastered(target))
        )
    }

    /** Undo the master mark: back to the top cap stage, due immediately. */
    suspend fun unmaster(questionId: Long, now: Long = System.currentTimeMillis()) {
        val q = repo.questionDao.getById(questionId) ?: return
        // One below stageCount, floored at 0 so an empty stage list never gives stage -1; with 5
        // stages this is stage 4.
        val topCap = (scheduler.stageCount - 1).coerceAtLeast(0)
        repo.questionDao.update(
            q.copy(mastered = false, reviewStage = topCap, nextReviewAt = now)
        )
    }

    suspend fun flagQuestion(questionId: Long) {
        // Flagging clears nextReviewAt, so the question has no due date; unflagQuestion does not restore
        // one.
        repo.questionDao.getById(questionId)?.let { repo.questionDao.update(it.copy(flagged = true, nextReviewAt = null)) }
    }

    suspend fun unflagQuestion(questionId: Long) {
        repo.questionDao.getById(questionId)?.let { repo.questionDao.update(it.copy(flagged = false)) }
    }

    /**
     * A picked option is right when the stored answer names its letter ("B", "(B)", "B. 2"), or,
     * when the answer names no letter, when it equals the option's text.
     */
    suspend fun checkChoice(q: Question, letter: String, text: String): Boolean {
        val answer = LatexNormalizer.cleanLatex(q.answerLatex).replace("$", "").trim()
        val named = Regex("""^[(（]?([A-D])(?![A-Za-z0-9])""").find(answer)?.groupValues?.get(1)
        return if (named != null) named == letter else judgeSmallQuestion(text, answer)
    }

    /** AI solves a flagged question again; when its answer agrees with the stored one the flag is cleared. */
    suspend fun reviewFlagged(q: Question, ai: AiClient): Boolean {
        if (!LatexNormalizer.equivalent(ai.solve(q), q.answerLatex)) return false
        unflagQuestion(q.id)
        return true
    }

}
