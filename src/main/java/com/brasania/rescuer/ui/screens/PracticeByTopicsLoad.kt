/*
 * Loads questions for the chosen topics into the practice list under a title that summarises the
 * selection.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.domain.service.PracticeService

internal suspend fun loadPracticeByTopics(nav: PracticeNavState, topics: List<String>, practice: PracticeService) {
    nav.listTitle = when {
        topics.isEmpty() -> "全部专题"
        // Two topics give "A + B"; more than two collapse to the first topic plus a count, e.g. "A
        // 等 3 个专题".
        topics.size <= 2 -> topics.joinToString(" + ")
        else -> "${topics.first()} 等 ${topics.size} 个专题"
    }
    nav.listQuestions = practice.byTopics(topics)
    nav.openIndex = -1
}
