/*
 * Stores generated papers and their questions through aiPaperDao, kept apart from the question
 * bank. Stored papers can be read back in three ways: as the saved rows, as throwaway exam
 * questions, or as parsed input that ImportService writes into the bank. Writes that touch both a
 * paper row and its question rows run inside repo.inTransaction, so the two succeed or fail
 * together.
 */
package com.brasania.rescuer.domain.service

import com.brasania.rescuer.ai.ParsedQuestion
import com.brasania.rescuer.data.model.AiPaper
import com.brasania.rescuer.data.model.AiPaperQuestion
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.importing.ImportService

/**
 * AI 模拟卷服务。
 *
 * AI 卷通过 aiPaperDao 单独存放，不直接进入题库。
 *
 * - [savePaper]：把题目保存为一张 AI 卷。
 * - [asExamQuestions]：转成临时 [Question]（负 id，不持久化）。
 * - [promoteToBank]：把整张卷的题导入题库，来源写为 AI。
 */
class AiPaperService(private val repo: Repository) {

    private val importService = ImportService(repo)

    /** 保存为一张 AI 卷。questions 的 position 按给定顺序重排。返回 paperId；题目为空时返回 0。 */
    suspend fun savePaper(title: String, sourceName: String, questions: List<AiPaperQuestion>, difficulty: Int = 3): Long {
        if (questions.isEmpty()) return 0
        return repo.inTransaction {
            // The paper row is inserted first because every question row needs the paperId it
            // returns; a blank title becomes "AI 模拟卷 · 5 题" for five questions.
            val paperId = repo.aiPaperDao.insertPaper(
                AiPaper(
                    title = title.ifBlank { "AI 模拟卷 · ${questions.size} 题" },
                    sourceName = sourceName,
                    questionCount = questions.size,
                    difficulty = difficulty,
                ),
            )
            // Each copy gets id 0 and its list index as position, so questions are stored as 0, 1,
            // 2 in the given order whatever positions they carried before.
            repo.aiPaperDao.insertQuestions(questions.mapIndexed { i, q -> q.copy(id = 0, paperId = paperId, position = i) })
            paperId
        }
    }

    suspend fun allPapers(): List<AiPaper> = repo.aiPaperDao.getAllPapers()

    suspend fun getPaper(id: Long): AiPaper? = repo.aiPaperDao.getPaper(id)

    /**
     * Both asExamQuestions and promoteToBank read a paper's questions through this call.
     */
    suspend fun questionsOf(paperId: Long): List<AiPaperQuestion> = repo.aiPaperDao.getQuestions(paperId)

    /**
     * 把一张 AI 卷转成**临时** [Question]（只读、负 id、不持久化）。
     */
    suspend fun asExamQuestions(paperId: Long): List<Question> = questionsOf(paperId).map { q ->
        Question(
            id = -(paperId * 1000 + q.position + 1),
            stemLatex = q.stemLatex,
            stemRaw = q.stemRaw,
            answerLatex = q.answerLatex,
            solutionLatex = q.solutionLatex,
            hint1 = q.hint1,
            hint2 = q.hint2,
            chapterId = q.chapterId,
            knowledgePointId = q.knowledgePointId,
            difficulty = q.difficulty,
            topics = q.topics,
            questionType = q.questionType,
            source = QuestionSource.AI,
            verifyStatus = q.verifyStatus,
        )
    }

    suspend fun deletePaper(paperId: Long) = repo.inTransaction {
        // Question rows are removed before their paper row, inside one transaction.
        repo.aiPaperDao.deleteQuestions(paperId)
        repo.aiPaperDao.deletePaper(paperId)
    }

    suspend fun deleteAll() = repo.inTransaction {
        // Same order as deletePaper, applied to every paper at once.
        repo.aiPaperDao.deleteAllQuestions()
        repo.aiPaperDao.deleteAllPapers()
    }

    /**
     * 把整张 AI 卷的题经 ImportService.importIds 导入题库，来源写为 AI。
     * 卷不存在或没有题时返回空列表。
     */
    suspend fun promoteToBank(paperId: Long): List<Long> {
        // The paper is loaded only for its title, which goes into the import label; a missing
        // paper ends the call before any questions are read.
        val paper = repo.aiPaperDao.getPaper(paperId) ?: return emptyList()
        val qs = questionsOf(paperId)
        if (qs.isEmpty()) return emptyList()
        // The stem falls back to stemLatex when stemRaw is blank, and the type is the enum name
        // lowercased, so a constant named ABC becomes "abc".
        val parsed = qs.map {
            ParsedQuestion(
                stem = it.stemRaw.ifBlank { it.stemLatex },
                answer = it.answerLatex,
                solution = it.solutionLatex,
                hint1 = it.hint1,
                hint2 = it.hint2,
                type = it.questionType.name.lowercase(),
                difficulty = it.difficulty,
            )
        }
        // The ids importIds returns are passed back unchanged; a paper titled "Week 3" gets the
        // label "AI 模拟卷 · Week 3".
        return importService.importIds(parsed, QuestionSource.AI, "AI 模拟卷 · ${paper.title}")
    }
}
