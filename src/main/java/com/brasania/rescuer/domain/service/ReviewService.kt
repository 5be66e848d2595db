package com.brasania.rescuer.domain.service

import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptMode
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.ReviewScheduler
import com.brasania.rescuer.settings.SettingsHub
import java.util.Calendar

/**
 * Spaced-repetition review and mistake-book organisation, built on top of
 * [ReviewScheduler].
 *
 * - [dueQueue] collects all due questions, orders them by "weakness"
 *   (error count under the question's knowledge point from history attempts,
 *   then earliest `nextReviewAt` first), and truncates to the given limit.
 * - [orderByWeakness] applies the same weakness ordering without truncating.
 * - [recordReview] credits one brush result to its question: appends an
 *   `AttemptMode.REVIEW` history attempt and advances the review stage via
 *   [ReviewScheduler.advance].
 * - [groupByLastWrong] bins questions into today / yesterday / this week /
 *   earlier by the question's most recent wrong attempt.
 */
class ReviewService(
    private val repo: Repository,
    private val schedulerOverride: ReviewScheduler? = null
) {
    /**
     * Each access rebuilds the scheduler from the current review intervals unless an override was
     * given, so settings changes apply without recreating the service.
     */
    private val scheduler: ReviewScheduler
        get() = schedulerOverride ?: ReviewScheduler.fromSettings(SettingsHub.value.reviewIntervals)
    
    /**
     * Returns up to [limit] due questions, ordered by weakness: those belonging to
     * knowledge points with more historic wrong attempts come first; ties fall back
     * to the earlier `nextReviewAt`.
     */
    suspend fun dueQueue(now: Long, limit: Int): List<Question> {
        if (limit <= 0) return emptyList()

        // Fetch a wide candidate window, then let orderByWeakness do the ordering.
        val candidates = repo.questionDao.getDueForReview(now, DUE_SCAN_CAP)

        // The whole candidate window is sorted before truncating, so a weak question the DAO
        // returned late can still make the cut; only the first DUE_SCAN_CAP due rows are ever
        // considered.
        return orderByWeakness(candidates).take(limit)
    }

    /**
     * Orders [questions] (presumed already due) by weakness — knowledge points with
     * more historic wrong attempts first, ties broken by earlier `nextReviewAt`, then
     * by id — WITHOUT truncating to any cap.
     */
    suspend fun orderByWeakness(questions: List<Question>): List<Question> {
        // Zero or one question needs no ordering, so the stats query is skipped.
        if (questions.size <= 1) return questions

        // Wrong-attempt counts per knowledge point.
        val wrongByKp: Map<Long, Int> = repo.attemptDao.statsByKnowledgePoint()
            .associate { it.kp to it.wrong }

        // Questions with no attempts (or no stats row) default to 0 wrongs.
        val comparator = compareByDescending<Question> { wrongByKp[it.knowledgePointId] ?: 0 }
            .thenBy { it.nextReviewAt ?: Long.MAX_VALUE }
            .thenBy { it.id }

        return questions.sortedWith(comparator)
    }

    /**
     * Credits one brush result: appends a REVIEW-mode attempt to history and advances
     * the question's review stage/`nextReviewAt` via [ReviewScheduler.advance].
     */
    suspend fun recordReview(questionId: Long, correct: Boolean, now: Long = System.currentTimeMillis()) {
        // An unknown id is ignored, and no attempt is recorded.
        val question = repo.questionDao.getById(questionId) ?: return
        val current = question.reviewStage

        // advance yields the new stage and the interval in days until the next review.
        val (newStage, intervalDays) = scheduler.advance(current, correct)
        // With intervalDays = 3, the next review is now + 259_200_000 ms.
        val newNextReviewMillis = intervalDays * 86_400_000L + now

        val attempt = Attempt(
            questionId = questionId,
            mode = AttemptMode.REVIEW,
            result = if (correct) AttemptResult.CORRECT else AttemptResult.WRONG
        )
        // The history row is written before the question update.
        repo.attemptDao.insert(attempt)

        // Mastered is recomputed from the new stage on every review, so it is overwritten each
        // time rather than only ever set.
        val updated = question.copy(
            mastered = scheduler.isMastered(newStage),
            reviewStage = newStage,
            nextReviewAt = newNextReviewMillis
        )
        repo.questionDao.update(updated)
    }
    
    /**
     * Groups [questions] into today / yesterday / this week / earlier by each question's
     * latest wrong attempt (`AttemptResult.WRONG`) timestamp, keyed off calendar day
     * boundaries relative to [now]. Questions with no wrong attempt fall back to their
     * creation time. Within a group, items are ordered by most-recent wrong first.
     */
    suspend fun groupByLastWrong(
        questions: List<Question>,
        now: Long = System.currentTimeMillis()
    ): List<MistakeGroup> {
        if (questions.isEmpty()) return emptyList()

        // One query for the latest wrong timestamp of every question at once.
        val lastWrongByQuestion: Map<Long, Long> = repo.attemptDao.lastWrongByQuestion()
            .associate { it.questionId to it.lastWrongAt }

        val startOfToday = startOfDay(now)
        val startOfYesterday = startOfToday - 86_400_000L
        // This is a rolling window, not a calendar week. If now is Wednesday 15:00, today starts
        // Wednesday 00:00, yesterday starts Tuesday 00:00, and this week starts the previous
        // Thursday 00:00.
        val startOfThisWeek = startOfToday - 6 * 86_400_000L

        // The thresholds are checked newest first, so each time lands in exactly one period; a
        // future timestamp counts as TODAY.
        fun periodFor(latestWrongAt: Long): MistakePeriod = when {
            latestWrongAt >= startOfToday -> MistakePeriod.TODAY
            latestWrongAt >= startOfYesterday -> MistakePeriod.YESTERDAY
            latestWrongAt >= startOfThisWeek -> MistakePeriod.THIS_WEEK
            else -> MistakePeriod.EARLIER
        }

        val buckets = mutableMapOf<MistakePeriod, MutableList<Question>>()
        for (question in questions) {
            val period = periodFor(lastWrongByQuestion[question.id] ?: question.createdAt)
            buckets.getOrPut(period) { mutableListOf() }.add(question)
        }

        // Groups follow the declaration order of MistakePeriod, and empty periods are left out.
        return MistakePeriod.entries.mapNotNull { period ->
            buckets[period]?.let { list ->
                MistakeGroup(
                    period = period,
                    questions = list.sortedByDescending { lastWrongByQuestion[it.id] ?: it.createdAt }
                )
            }
        }
    }

    companion object {
        // Upper bound on the number of due candidates pulled before ordering and capping.
        const val DUE_SCAN_CAP = 100_000
    }

    /**
     * Day boundaries use the default time zone of the running process.
     */
    private fun startOfDay(epochMillis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = epochMillis
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
     }
}
