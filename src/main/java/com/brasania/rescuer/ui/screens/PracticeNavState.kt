/*
 * Holds Compose-observable navigation state for the practice screen across three list levels, plus
 * the draft scope used during a mock exam. Any assignment to examDraftBase, including through
 * beginLocalExam, endLocalExam and refresh, notifies the callback, while init restores silently.
 * resolveDraftBase reads both exam flags to pick a draft key.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.Question

/**
 * 刷题页的导航状态。
 *
 * [examDraftBase] 是当前模拟考试的草稿作用域；每次写入都会通知 onExamDraftBaseChanged。
 */
class PracticeNavState(
    private val onExamDraftBaseChanged: (String?) -> Unit = {},
) {
    /** 当前选中的章或知识点；为 null 表示还在第一层章节列表。 */
    var chapterKpSelect: Chapter? by mutableStateOf(null)
    /** 第三层列表的标题；为 null 表示不在列表中。 */
    var listTitle: String? by mutableStateOf(null)

    var listQuestions: List<Question> by mutableStateOf(emptyList())

    // -1 means no question is open; resetToChapters sets it back to -1.
    var openIndex: Int by mutableIntStateOf(-1)

    /** 模拟考试的草稿作用域；开始本地考试时生成，结束时清空。 */
    private var draftBaseState: String? by mutableStateOf(null)
    var examDraftBase: String?
        get() = draftBaseState
        set(value) {
            draftBaseState = value
            // The callback runs after the state write, and it fires even when the same value is
            // assigned again.
            onExamDraftBaseChanged(value)
        }

    var inLocalExam: Boolean by mutableStateOf(false)
        private set

    fun beginLocalExam() {
        examDraftBase = newExamDraftKey()
        inLocalExam = true
    }

    fun endLocalExam() {
        examDraftBase = null
        inLocalExam = false
    }

    /** 恢复草稿作用域，不触发 onExamDraftBaseChanged。 */
    fun init(initialDraftBase: String?) {
        draftBaseState = initialDraftBase
    }

    /** 试卷题目列表变化：有卷而还没有草稿作用域时开一个新的，已有的保留。 */
    fun refresh(paperQuestions: List<Question>?) {
        // An empty list still counts as a paper; the new key goes through the setter, so the
        // callback sees it.
        if (paperQuestions != null && examDraftBase == null) examDraftBase = newExamDraftKey()
    }

    /** 考试中用考试作用域，否则按题目 id，都没有时为 "global"。 */
    fun resolveDraftBase(inExam: Boolean, questionId: Long?): String {
        val examKey = examDraftBase
        // The caller's flag or a local exam enables the exam key, but a null key falls through to
        // the per-question scope.
        if ((inExam || inLocalExam) && examKey != null) return examKey

        // For example, questionId 42 gives "q_42", and null gives "global".
        return questionId?.let { "q_$it" } ?: "global"
    }

    /** 是否进入第三层列表 */
    val inList: Boolean get() = listTitle != null

    /** 是否进入第二层 */
    val inChapter: Boolean get() = chapterKpSelect != null

    /** 回到第一层章节列表。 */
    fun resetToChapters() {
        chapterKpSelect = null
        listTitle = null
        listQuestions = emptyList()
        openIndex = -1
    }
}
