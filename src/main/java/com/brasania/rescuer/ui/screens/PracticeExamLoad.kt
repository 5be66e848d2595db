/*
 * Sets the exam duration, fills examQuestions from the chosen source, and enters local exam mode
 * only when questions exist. RANDOM and BY_TOPIC read straight from PracticeService. AI generates
 * questions, saves them as a paper through AiPaperService, refreshes the paper list and reloads
 * the saved paper as exam questions. Compose state holders report progress and messages back to
 * the screen, and a null examQuestions means nothing could be loaded.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.model.toAiPaperQuestion
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.AiPaperService
import com.brasania.rescuer.domain.service.PracticeService
import com.brasania.rescuer.generation.QuestionGenerator

/**
 * 加载模考：设置时长，按来源加载题目，有题才进入本地考试。
 * - RANDOM: 按已选章节与题型组卷
 * - BY_TOPIC: 用已选专题过滤，打乱后取 n 道
 * - AI: 用 chapterId 匹配知识点，AI 出 n 道(只从已勾选章节抽)
 */
internal suspend fun loadPracticeExam(
    minutes: Int,
    nav: PracticeNavState,
    source: ExamSource,
    practice: PracticeService,
    pickedChapterIds: List<Long>,
    chosenType: QuestionType,
    n: Int,
    pickedTopics: List<String>,
    repo: Repository,
    generator: QuestionGenerator?,
    aiPaperService: AiPaperService,
    onRefreshPapers: () -> Int,
    examMinutes: MutableIntState,
    generateMessage: MutableState<String>,
    generating: MutableState<Boolean>,
    generateProgress: MutableState<Float>,
    examQuestions: MutableState<List<Question>?>
) {
    examMinutes.value = minutes
    when (source) {
        ExamSource.RANDOM -> {
            val pool = practice.buildMockExam(pickedChapterIds, chosenType, n)
            // An empty pool becomes null so the exam is not started below.
            examQuestions.value = pool.ifEmpty { null }
        }
        ExamSource.BY_TOPIC -> {
            // Shuffling before take(n) varies the pick; if fewer than n questions match, all of
            // them are used.
            val pool = practice.byTopics(pickedTopics).shuffled().take(n)
            examQuestions.value = pool.ifEmpty { null }
        }
        ExamSource.AI -> {
            // 按已选章节过滤知识点，未选章节则取全部
            val points = repo.knowledgePointDao.getAll()
                .filter { pickedChapterIds.isEmpty() || it.chapterId in pickedChapterIds }
            // Without a generator the function returns before generating is set, so no progress
            // state changes.
            if (generator == null) {
                generateMessage.value = "AI 出一套需要先登录"
                examQuestions.value = null
                return
            }
            generating.value = true
            generateProgress.value = 0f
            val generated = try {
                generator.buildQuestionsByKnowledgePoints(
                    points.map { it.id }, n,
                ) { done, total ->
                    generateProgress.value = if (total == 0) 0f else done.toFloat() / total
                }
            } catch (e: Exception) {
                // A failure yields an empty list, so the empty-result branch below clears
                // examQuestions.
                generateMessage.value = "出题失败：${e.message}"; emptyList()
            }
            generating.value = false
            if (generated.isEmpty()) {
                // Only a blank message is replaced, which keeps any error text set by the catch.
                if (generateMessage.value.isBlank()) {
                    generateMessage.value = "未能出题，请稍后重试"
                }
                examQuestions.value = null
                return
            }
            // 给保存的 paper 一个有意义的标题
            val topicLabel = run {
                // Points whose id no longer resolves through getById are dropped from the label.
                val names = points.mapNotNull { repo.knowledgePointDao.getById(it.id)?.name }
                when {
                    names.isEmpty() -> "全部考点"
                    names.size <= 2 -> names.joinToString(" + ")
                    else -> "${names.first()} 等 ${names.size} 个考点"
                }
            }
            val title = "AI 模拟卷 · ${generated.size} 题"
            val paperId = aiPaperService.savePaper(
                title = title,
                sourceName = topicLabel,
                questions = generated.map { it.toAiPaperQuestion() },
            )
            // Refreshes the paper list; the returned Int is ignored.
            onRefreshPapers()
            // 把保存的 paper 转成考试题
            val examQs = aiPaperService.asExamQuestions(paperId)
            examQuestions.value = examQs.ifEmpty { null }
        }
    }
    // Exam mode starts only once there are questions, so a failed or empty start leaves it off.
    if (examQuestions.value != null) nav.beginLocalExam()
}
