package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.domain.service.PracticeService

/** Remove flag in DB and in local state. */
internal suspend fun unflagAndUnmark(service: PracticeService, question: Question, flagged: MutableState<Boolean>) {
    service.unflagQuestion(question.id)
    // Cleared only after unflagQuestion returns, so a throw leaves state unchanged.
    flagged.value = false
}
