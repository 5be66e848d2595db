package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository

/** Delete this question, then leave the screen. */
internal suspend fun deleteQuestionAndBack(repo: Repository, question: Question, onBack: () -> Unit) {
    repo.deleteQuestions(listOf(question.id))
    // Navigates back only after deletion returns; a throw keeps the screen.
    onBack()
}
