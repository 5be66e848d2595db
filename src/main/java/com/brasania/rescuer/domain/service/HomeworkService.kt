/*
 * Manages homeworks that reference questions by id, each item carrying a position. Create, add and
 * remove all run inside repo.inTransaction and end with refreshCount on the homework DAO. Progress
 * and per-question results load every attempt and keep those for the homework's questions. Each
 * remaining question is then reduced to its best result. Tag grouping maps each homework's
 * questions to their knowledge points.
 */
package com.brasania.rescuer.domain.service

import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.HomeworkItem
import com.brasania.rescuer.data.model.Tag
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 任务集（作业）用例：增删改查 + 进度统计。
 *
 * 作业是对题目的“引用”（条目指向题目 id，不复制题干），计数与进度都从引用聚合。
 */
class HomeworkService(
    private val repo: Repository,
) {
    /**
     * 新建作业并把这批题目装进去。名称为空则取默认名。题目列表为空也允许
     * （先建空作业，之后再加）。
     *
     * 建作业与装题目在同一个事务里完成，全有或全无。
     */
    suspend fun create(name: String, questionIds: List<Long>, sourceName: String = ""): Long {
        // A blank or whitespace-only name falls back to defaultName(), which uses the current
        // time.
        val finalName = name.trim().ifBlank { defaultName() }
        // Duplicates are dropped, keeping the first occurrence. For example, [5, 3, 5] becomes
        // items 5 at position 0 and 3 at position 1, with questionCount 2.
        val ids = questionIds.distinct()
        return repo.inTransaction {
            val id = repo.homeworkDao.insert(
                Homework(name = finalName, sourceName = sourceName, questionCount = ids.size),
            )
            if (ids.isNotEmpty()) {
                repo.homeworkDao.insertItems(ids.mapIndexed { i, qid -> HomeworkItem(id, qid, i) })
            }
            // The count is refreshed through the DAO even though questionCount was already set
            // from ids.size.
            repo.homeworkDao.refreshCount(id)
            id
        }
    }

    /**
     * 把一批题目加入已有作业，顺序接在已有条目之后；已在该作业内的题目跳过。
     * 返回真正新加入的题数，并刷新作业计数。
     */
    suspend fun addQuestions(homeworkId: Long, questionIds: List<Long>): Int {
        // This count is read before the transaction starts. New positions continue from it, so 3
        // existing items plus 2 fresh ones get positions 3 and 4.
        val existing = repo.homeworkDao.countItems(homeworkId)
        val ids = questionIds.distinct()
        return repo.inTransaction {
            // 预读该作业已有的题目 id，只保留真正新增的
            val present = repo.homeworkDao.getQuestionIds(homeworkId).toSet()
            // Only ids not already in the homework are kept, so re-adding a present question
            // inserts nothing for it.
            val fresh = ids.filter { it !in present }
            if (fresh.isEmpty()) {
                // The count is refreshed even when nothing is added, and the result is 0.
                repo.homeworkDao.refreshCount(homeworkId)
                return@inTransaction 0
            }
            repo.homeworkDao.insertItems(
                fresh.mapIndexed { i, qid -> HomeworkItem(homeworkId, qid, i + existing) },
            )
            repo.homeworkDao.refreshCount(homeworkId)
            fresh.size
        }
    }

    /** 列出全部作业（纯透传） */
    suspend fun list(): List<Homework> = repo.homeworkDao.getAll()

    suspend fun get(id: Long): Homework? = repo.homeworkDao.getById(id)

    /** 作业内的题目（纯透传） */
    suspend fun questions(homeworkId: Long): List<Question> =
        repo.homeworkDao.getQuestions(homeworkId)

    suspend fun rename(id: Long, name: String) {
        val trimmed = name.trim()
        // A blank name is ignored and leaves the current name unchanged.
        if (trimmed.isNotEmpty()) repo.homeworkDao.rename(id, trimmed)
    }

    /** 把指定题目从该作业里移除（不删题库里的题） */
    suspend fun removeQuestions(homeworkId: Long, questionIds: List<Long>) {
        // An empty list returns without opening a transaction.
        if (questionIds.isEmpty()) return
        repo.inTransaction {
            repo.homeworkDao.removeItems(homeworkId, questionIds)
            repo.homeworkDao.refreshCount(homeworkId)
        }
    }

    /** 删除作业：只删除作业及其条目，题库与答题记录原样保留 */
    suspend fun delete(id: Long) {
        repo.inTransaction {
            // Items are deleted before the homework row, and both steps share one transaction.
            repo.homeworkDao.deleteItemsOf(id)
            repo.homeworkDao.delete(id)
        }
    }

    /**
     * 作业进度：总题数 / 已答题数 / 正确题数。
     * 答过（至少一次自评）算“已答”，最好的一次结果是正确算“已对”；
     * 未答过的题既不是对也不是错。
     */
    suspend fun progress(homeworkId: Long): HomeworkProgress {
        val qs = questions(homeworkId)
        // An empty homework reports 0/0/0 without loading any attempts.
        if (qs.isEmpty()) return HomeworkProgress(0, 0, 0)
        val ids = qs.map { it.id }.toSet()
        val attempts = repo.attemptDao.getAll().filter { it.questionId in ids }
        val best = bestResultByQuestion(attempts)
        val correct = best.values.count { it == AttemptResult.CORRECT }
        // Answered counts questions with at least one attempt. A question rated WRONG and later
        // CORRECT counts as answered and correct.
        return HomeworkProgress(qs.size, best.size, correct)
    }

    /**
     * 作业内每道有过自评的题各自最好的一次结果；
     * 未作答的题不在结果集里
     */
    suspend fun resultsByQuestion(homeworkId: Long): Map<Long, AttemptResult> {
        val ids = questions(homeworkId).map { it.id }.toSet()
        if (ids.isEmpty()) return emptyMap()
        val attempts = repo.attemptDao.getAll().filter { it.questionId in ids }
        return bestResultByQuestion(attempts)
    }

    /**
     * Any result missing from rank is ranked 0, the same as WRONG.
     */
    private fun bestResultByQuestion(attempts: List<Attempt>): Map<Long, AttemptResult> {
        // 同题多条自评归并：按 WRONG < HALF < CORRECT 排序，取最好的一次
        val rank = mapOf(
            AttemptResult.WRONG to 0,
            AttemptResult.HALF to 1,
            AttemptResult.CORRECT to 2,
        )
        val best = HashMap<Long, AttemptResult>()
        attempts.forEach { a ->
            val current = best[a.questionId]
            // The comparison is strict, so an equal result never replaces the one stored first.
            if (current == null || (rank[a.result] ?: 0) > (rank[current] ?: 0)) {
                best[a.questionId] = a.result
            }
        }
        return best
    }

    /** 每份作业的分类：作业内题目所挂的考点（去重），按作业 id 分组 */
    suspend fun allHomeworkTagsGrouped(): Map<Long, List<Tag>> {
        // Knowledge points are indexed by id as Tags for lookup below.
        val kps = repo.knowledgePointDao.getAll().associate { it.id to Tag(it.id, it.name) }
        // Questions whose knowledgePointId is null or has no matching point are skipped. A
        // homework without any tag maps to an empty list.
        return list().associate { hw -> hw.id to questions(hw.id).mapNotNull { q -> q.knowledgePointId?.let { kps[it] } }.distinct() }
    }

    /** 默认名：“作业 07-10 21:53” */
    fun defaultName(now: Long = System.currentTimeMillis()): String =
        "作业 " + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(now))
}
