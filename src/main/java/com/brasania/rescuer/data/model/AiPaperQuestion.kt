package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * AI 卷题目。
 *
 * chapterId/knowledgePointId 可为 NULL。
 */
@Serializable
@Entity(tableName = "ai_paper_question", indices = [Index("paperId")])
data class AiPaperQuestion(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val paperId: Long,
    val position: Int,
    val stemLatex: String,
    val stemRaw: String = "",
    val answerLatex: String = "",
    val solutionLatex: String = "",
    val hint1: String = "",
    val hint2: String = "",
    val chapterId: Long? = null,
    val knowledgePointId: Long? = null,
    val topics: String = "",
    val questionType: QuestionType = QuestionType.CALC,
    val difficulty: Int = 3,
    val verifyStatus: String = "confirmed",
)
