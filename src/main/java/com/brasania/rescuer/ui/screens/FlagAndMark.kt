package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.domain.service.PracticeService

/** Mark question as flagged in DB and in local state. */
internal suspend fun flagAndMark(service: PracticeService, question: Question, flagged: MutableState<Boolean>) {
    service.flagQuestion(question.id)
    // Set only after flagQuestion returns, so a throw leaves state unchanged.
    flagged.value = true
}
