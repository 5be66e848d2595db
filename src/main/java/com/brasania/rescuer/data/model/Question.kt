/*
 * Defines the question record, which is stored as a row in the Room table "question" and can also
 * be converted to and from kotlinx.serialization formats, for example for import or export.
 */
package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * id defaults to 0, which Room's autoGenerate treats as unset, so inserting a new Question assigns
 * a fresh key. createdAt is set when the object is constructed, not when it is inserted, and
 * copy() keeps the original value.
 */
@Serializable
@Entity(tableName = "question")
data class Question(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stemLatex: String,                        // 题面 LaTeX（必填）
    val stemRaw: String = "",                     // 原始题面文本
    val stemImagePath: String? = null,            // 题目图片路径
    val answerLatex: String = "",                  // 答案 LaTeX
    val solutionLatex: String = "",               // 详解
    val standardLatex: String = "",                // 标准解答
    val hint1: String = "",
    val hint2: String = "",
    val chapterId: Long? = null,                   // 所属章节
    val knowledgePointId: Long? = null,            // 所属考点
    val topics: String = "",                        // 主题标签
    val questionType: QuestionType = QuestionType.CALC,  // 题型
    val difficulty: Int = 3,                       // 难度
    val source: QuestionSource = QuestionSource.MANUAL,  // 来源
    val aiGenerated: Boolean = false,       // 是否为 AI 生成题
    val verifyStatus: String = "confirmed", // 校验状态
    val mastered: Boolean = false,
    val reviewStage: Int = 0,
    val nextReviewAt: Long? = null,
    val flagged: Boolean = false,            // 是否已标记
    val folderId: Long? = null,             // 所属文件夹
    val createdAt: Long = System.currentTimeMillis()
)
