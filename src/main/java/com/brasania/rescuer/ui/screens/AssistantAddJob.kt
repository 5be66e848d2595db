/*
 * Saves the assistant's current question and AI reply as one manually sourced question, then
 * reports where it was filed. invoke raises saving, builds a single ParsedQuestion from the
 * trimmed input with an answer extracted from the reply and the normalized reply as its solution,
 * imports it, reloads it by id and writes a status line to savedMsg. classificationOf builds that
 * line's label from the stored row.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.ParsedQuestion
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.AnswerExtractor
import com.brasania.rescuer.importing.ImportService
import com.brasania.rescuer.ui.AiHelpers

class AssistantAddJob(private val repo: Repository, private val saving: MutableState<Boolean>, private val input: MutableState<String>, private val answer: MutableState<String>, private val savedMsg: MutableState<String>) {
    suspend operator fun invoke() {
                        saving.value = true
                        val msg = try {
                            val service = ImportService(repo)
                            val parsed = listOf(
                                ParsedQuestion(stem = input.value.trim(), answer = AnswerExtractor.extract(answer.value), solution = AiHelpers.normalizeReply(answer.value))
                            )
                            val ids = service.importIds(parsed, QuestionSource.MANUAL, "助手加入")
                            // Only the first id matters because exactly one question was
                            // submitted; an empty id list or a missing row both give null and the
                            // retry message.
                            val saved = ids.firstOrNull()?.let { repo.questionDao.getById(it) }
                            if (saved == null) "加入失败，请重试" else "已加入题库 → ${classificationOf(repo, saved)}"
                        } catch (e: Exception) {
                            "加入失败：${e.message}"
                        }
                        // Exceptions become the message above, so this point is reached and saving
                        // is cleared after a failed import as well.
                        savedMsg.value = msg
                        saving.value = false
    }
}

/** 加入题库后显示的归类：章 / 知识点 / 题型，查不到的部分略去。 */
internal suspend fun classificationOf(repo: Repository, q: Question): String = listOfNotNull(
    q.chapterId?.let { repo.chapterDao.getById(it)?.name },
    q.knowledgePointId?.let { repo.knowledgePointDao.getById(it)?.name },
    typeName(q.questionType),
).joinToString(" / ")
