/*
 * Bulk-edits stored questions by setting a type, setting a chapter and knowledge point, or
 * appending a topic. Each method reads every id inside one repository transaction, skips missing
 * questions and ones that already hold the value, updates the rest and counts them.
 */
package com.brasania.rescuer.domain.service

import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository

/**
 * Manual classification. Each operation returns the count that actually changed.
 */
class ClassifyService(private val repo: Repository) {

    suspend fun assignType(questionIds: List<Long>, type: QuestionType): Int {
        if (questionIds.isEmpty()) return 0
        var n = 0
        repo.inTransaction {
            for (id in questionIds) {
                val q = repo.questionDao.getById(id) ?: continue
                // Unchanged questions are neither written nor counted.
                if (q.questionType != type) {
                    repo.questionDao.update(q.copy(questionType = type))
                    n++
                }
            }
        }
        return n
    }

    /** chapterId null ⇒ also clears knowledgePointId (invariant). */
    suspend fun assignCatalog(questionIds: List<Long>, chapterId: Long?, knowledgePointId: Long?): Int {
        if (questionIds.isEmpty()) return 0
        // Example: chapterId null with knowledgePointId 7 stores null for both.
        val kp = if (chapterId == null) null else knowledgePointId
        var n = 0
        repo.inTransaction {
            for (id in questionIds) {
                val q = repo.questionDao.getById(id) ?: continue
                // Compares against the normalised kp, so a stray knowledgePointId alone never
                // forces a rewrite.
                if (q.chapterId == chapterId && q.knowledgePointId == kp) continue
                repo.questionDao.update(q.copy(chapterId = chapterId, knowledgePointId = kp))
                n++
            }
        }
        return n
    }

    /** Dedupe; topics are stored as a comma-separated string. */
    suspend fun addTopic(questionIds: List<Long>, topic: String): Int {
        val t = topic.trim()
        if (questionIds.isEmpty() || t.isEmpty()) return 0
        var n = 0
        repo.inTransaction {
            for (id in questionIds) {
                val q = repo.questionDao.getById(id) ?: continue
                // Example: topics " a, ,b" parses to [a, b], and adding c stores "a,b,c", dropping
                // blanks and spaces.
                val current = q.topics.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                // Matching is exact and case-sensitive after trimming.
                if (t in current) continue
                repo.questionDao.update(q.copy(topics = (current + t).joinToString(",")))
                n++
            }
        }
        return n
    }
}
