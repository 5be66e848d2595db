package com.brasania.rescuer.data.repo

import com.brasania.rescuer.data.model.AiPaper
import com.brasania.rescuer.data.model.AiPaperQuestion
import com.brasania.rescuer.data.model.AskCache
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.DraftPage
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Formula
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.HomeworkItem
import com.brasania.rescuer.data.model.ImportBatch
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.SolutionCache
import kotlinx.serialization.Serializable

/**
 * 备份文件格式——全库快照（含章节 / 知识点 / 公式）+ 可选的设置快照。
 *
 * version 是 ExportData 自身的格式版本，缺省为 2。
 */
@Serializable
data class ExportData(
    val version: Int = 2,
    val exportedAt: Long,
    /** 可选——设置的序列化字符串快照。 */
    val settingsJson: String? = null,
    val chapters: List<Chapter> = emptyList(),
    val knowledgePoints: List<KnowledgePoint> = emptyList(),
    val formulas: List<Formula> = emptyList(),
    val questions: List<Question> = emptyList(),
    val attempts: List<Attempt> = emptyList(),
    val importBatches: List<ImportBatch> = emptyList(),
    val drafts: List<DraftPage> = emptyList(),
    val examRecords: List<ExamRecord> = emptyList(),
    val homeworks: List<Homework> = emptyList(),
    val homeworkItems: List<HomeworkItem> = emptyList(),
    val solutionCaches: List<SolutionCache> = emptyList(),
    val askCaches: List<AskCache> = emptyList(),
    val aiPapers: List<AiPaper> = emptyList(),
    val aiPaperQuestions: List<AiPaperQuestion> = emptyList(),
)
