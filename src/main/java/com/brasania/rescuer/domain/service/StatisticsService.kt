/*
 * Computes study statistics from the repository: share of correct attempts, share of mastered
 * questions, a streak from attempt timestamps and knowledge points ranked by wrong answers. Every
 * method reads the DAOs afresh and keeps no state between calls.
 */
package com.brasania.rescuer.domain.service

import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.Streak

class StatisticsService(private val repo: Repository) {

    suspend fun correctRate(): Double {
        val all = repo.attemptDao.getAll().map { it.result }
        return correctRateOf(all)
    }

    suspend fun masteryProgress(): Double {
        val questions = repo.questionDao.getAll()
        // No questions gives 0.0 rather than dividing by zero.
        if (questions.isEmpty()) return 0.0
        return questions.count { it.mastered }.toDouble() / questions.size
    }

    suspend fun streak(): Int {
        return Streak.compute(repo.attemptDao.getAll().map { it.timestamp })
    }

    /**
     * Most-wrong first; each pair is knowledge point and wrong count.
     */
    suspend fun weakPoints(): List<Pair<Long, Int>> =
        repo.attemptDao.statsByKnowledgePoint()
            .sortedByDescending { it.wrong }
            .map { it.kp to it.wrong }

    companion object {
        fun correctRateOf(results: List<AttemptResult>): Double {
            // Empty input gives 0.0; three CORRECT out of four results gives 0.75.
            if (results.isEmpty()) return 0.0
            return results.count { it == AttemptResult.CORRECT }.toDouble() / results.size
        }
    }
}
