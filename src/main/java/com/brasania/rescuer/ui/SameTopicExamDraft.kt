/*
 * Gives practice navigation a new exam draft key when a same-topic exam exists and no key is set
 * yet.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.ui.screens.PracticeNavState
import com.brasania.rescuer.ui.screens.newExamDraftKey

internal suspend fun ensureExamDraftBase(practiceNav: PracticeNavState, sameTopicExam: MutableState<List<Question>?>) {
    // Repeated calls keep the existing key.
    if (sameTopicExam.value != null && practiceNav.examDraftBase == null) practiceNav.examDraftBase = newExamDraftKey()
}
