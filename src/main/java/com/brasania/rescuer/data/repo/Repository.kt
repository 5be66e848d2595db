/*
 * Wraps the Room database to expose its DAOs and add operations that span several tables: full
 * JSON export and import, a one-level rollback, question deletion that keeps homework counts in
 * step, review reset, retagging and topic backfill. exportJson reads every table into an
 * ExportData and serializes it with the shared json settings. importJson first snapshots the
 * current data through exportJson, then importJsonInternal decodes the input and replaces every
 * table in one transaction. rollback sends the stored snapshot back through importJsonInternal, so
 * it can restore only the state saved by the last import that succeeded on this instance.
 */
package com.brasania.rescuer.data.repo

import androidx.room.withTransaction
import com.brasania.rescuer.data.db.AiPaperDao
import com.brasania.rescuer.data.db.AppDatabase
import com.brasania.rescuer.data.db.AskCacheDao
import com.brasania.rescuer.data.db.AttemptDao
import com.brasania.rescuer.data.db.ChapterDao
import com.brasania.rescuer.data.db.DraftDao
import com.brasania.rescuer.data.db.ExamRecordDao
import com.brasania.rescuer.data.db.FolderDao
import com.brasania.rescuer.data.db.FormulaDao
import com.brasania.rescuer.data.db.HomeworkDao
import com.brasania.rescuer.data.db.ImportBatchDao
import com.brasania.rescuer.data.db.KnowledgePointDao
import com.brasania.rescuer.data.db.QuestionDao
import com.brasania.rescuer.data.db.SolutionCacheDao
import com.brasania.rescuer.domain.TopicTags
import kotlinx.serialization.json.Json

class Repository(private val db: AppDatabase) {

    /**
     * The DAO fields are public so callers can run single-table queries directly; each is fetched
     * once, when the repository is built.
     */
    val questionDao = db.questionDao()
    val attemptDao = db.attemptDao()
    val chapterDao = db.chapterDao()
    val knowledgePointDao = db.knowledgePointDao()
    val formulaDao = db.formulaDao()
    val importBatchDao = db.importBatchDao()
    val solutionCacheDao = db.solutionCacheDao()
    val folderDao = db.folderDao()
    val examRecordDao = db.examRecordDao()
    val draftDao = db.draftDao()
    val homeworkDao = db.homeworkDao()
    val askCacheDao = db.askCacheDao()
    val aiPaperDao = db.aiPaperDao()

    /** 本次导入产生的回滚快照（可能为 null） */
    @Volatile private var rollbackSnapshot: String? = null

    /**
     * prettyPrint makes exports readable, encodeDefaults writes default-valued fields too, and
     * ignoreUnknownKeys lets input with extra keys still decode.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /** 事务内执行 */
    suspend fun <T> inTransaction(block: suspend () -> T): T =
        db.withTransaction { block() }

    /** 导出全部数据为 JSON 字符串（含设置） */
    suspend fun exportJson(settingsJson: String? = null): String {
        // settingsJson is stored exactly as passed, so the internal call from importJson writes
        // null there.
        val data = ExportData(
            exportedAt = System.currentTimeMillis(),
            settingsJson = settingsJson,
            chapters = chapterDao.getAll(),
            knowledgePoints = knowledgePointDao.getAll(),
            formulas = formulaDao.getAll(),
            questions = questionDao.getAll(),
            attempts = attemptDao.getAll(),
            importBatches = importBatchDao.getAll(),
            drafts = draftDao.getAll(),
            examRecords = examRecordDao.getAll(),
            homeworks = homeworkDao.getAll(),
            homeworkItems = homeworkDao.getAllItems(),
            solutionCaches = solutionCacheDao.getAll(),
            askCaches = askCacheDao.getAll(),
            aiPapers = aiPaperDao.getAllPapers(),
            aiPaperQuestions = aiPaperDao.getAllQuestions(),
        )
        return json.encodeToString(ExportData.serializer(), data)
    }

    /** 从 JSON 导入：整体替换（先清空再写入），并返回导出时包含的设置 JSON（可能为 null） */
    suspend fun importJson(jsonStr: String): String? {
        // The snapshot is taken before the input is checked and has no settings. It replaces the
        // earlier snapshot only once this import succeeds, and rollback never restores settings.
        val snapshot = exportJson()
        // This parse reads only the settings, and a failure here yields null; importJsonInternal
        // decodes again and throws on bad input, so the error still reaches the caller.
        val maybeSettings = runCatching {
            json.decodeFromString<ExportData>(jsonStr).settingsJson
        }.getOrNull()
        importJsonInternal(jsonStr)
        rollbackSnapshot = snapshot
        return maybeSettings
    }

    /** 回滚到最近一次导入前的快照；成功返回 true */
    suspend fun rollback(): Boolean {
        // The snapshot is not cleared after use, so every later call restores the same pre-import
        // state. With no successful import on this instance, the method returns false.
        val snap = rollbackSnapshot ?: return false
        // Any decode or database exception becomes false. Because the replace runs in one Room
        // transaction, a failure leaves the tables unchanged.
        return runCatching { importJsonInternal(snap) }.isSuccess
    }

    private suspend fun importJsonInternal(jsonStr: String) {
        // Decoding runs before the transaction opens, so malformed JSON throws before any table is
        // cleared.
        val data = json.decodeFromString<ExportData>(jsonStr)
        db.withTransaction {
            // 清空
            questionDao.deleteAll()
            attemptDao.deleteAll()
            chapterDao.deleteAll()
            knowledgePointDao.deleteAll()
            formulaDao.deleteAll()
            importBatchDao.deleteAll()
            draftDao.deleteAll()
            examRecordDao.deleteAll()
            homeworkDao.deleteAllItems()
            homeworkDao.deleteAll()
            solutionCacheDao.deleteAll()
            askCacheDao.deleteAll()
            aiPaperDao.deleteAllQuestions()
            aiPaperDao.deleteAllPapers()
            // 写入
            chapterDao.insertAll(data.chapters)
            knowledgePointDao.insertAll(data.knowledgePoints)
            formulaDao.insertAll(data.formulas)
            questionDao.insertAll(data.questions)
            attemptDao.insertAll(data.attempts)
            data.importBatches.forEach { importBatchDao.insert(it) }
            data.drafts.forEach { draftDao.upsert(it) }
            examRecordDao.insertAll(data.examRecords)
            data.homeworks.forEach { homeworkDao.insertRaw(it) }
            homeworkDao.insertItemsRaw(data.homeworkItems)
            solutionCacheDao.insertAllRaw(data.solutionCaches)
            askCacheDao.insertAllRaw(data.askCaches)
            data.aiPapers.forEach { aiPaperDao.insertPaperRaw(it) }
            aiPaperDao.insertQuestionsRaw(data.aiPaperQuestions)
        }
    }

    /** 批量删除题目。同步清理相关作业条目、刷新作业题数 */
    suspend fun deleteQuestions(ids: List<Long>) {
        // An empty list returns at once, without opening a transaction.
        if (ids.isEmpty()) return
        // The affected homework ids must be read before removeItemsByQuestion runs, because
        // afterwards no item links them to these questions.
        val affectedHomework = homeworkDao.getHomeworkIdsOf(ids)  // 事务外先查
        db.withTransaction {
            homeworkDao.removeItemsByQuestion(ids)
            questionDao.deleteByIds(ids)
            // Counts are refreshed after the items are gone, so each count already reflects the
            // removal.
            affectedHomework.forEach { homeworkDao.refreshCount(it) }
        }
    }

    /** Moves a question to another chapter and knowledge point; the rest of the row stays as stored. */
    suspend fun retag(id: Long, chapterId: Long?, knowledgePointId: Long?) {
        // An unknown id does nothing. Passing null for either id clears that tag.
        questionDao.getById(id)?.let { questionDao.update(it.copy(chapterId = chapterId, knowledgePointId = knowledgePointId)) }
    }

    /** Stores a question's exam-style steps; the rest of the row stays as stored. */
    suspend fun updateStandardLatex(id: Long, text: String) {
        // An unknown id is ignored and nothing is written.
        questionDao.getById(id)?.let { questionDao.update(it.copy(standardLatex = text)) }
    }

    /** 从错题本移除：清掉复习计划与进度 + 清作答记录 */
    suspend fun removeFromReview(ids: List<Long>) {
        if (ids.isEmpty()) return
        db.withTransaction {
            ids.forEach { id ->
                questionDao.getById(id)?.let {
                    // Setting stage 0 and no next date resets the schedule, and every other field
                    // keeps its value.
                    questionDao.update(it.copy(reviewStage = 0, nextReviewAt = null))
                }
                // Attempts are deleted even when no question row exists for the id.
                attemptDao.deleteByQuestion(id)
            }
        }
    }

    /** 主题标签：未填主题的题（知识点非空）从知识点名称反推补填 */
    suspend fun ensureTopics() {
        // Builds an id-to-name map once, so each question is resolved in memory rather than by a
        // query.
        val kps = knowledgePointDao.getAll().associate { it.id to it.name }
        // Only blank topics with a knowledge point set are filled, so existing topics are never
        // overwritten. Each update is written on its own, outside a transaction.
        questionDao.getAll().filter { it.topics.isBlank() && it.knowledgePointId != null }
            .forEach { q ->
                val name = kps[q.knowledgePointId] ?: return@forEach
                // A blank result from TopicTags.fromName leaves the question unchanged.
                TopicTags.fromName(name).takeIf { it.isNotBlank() }?.let {
                    questionDao.update(q.copy(topics = it))
                }
            }
    }
}
