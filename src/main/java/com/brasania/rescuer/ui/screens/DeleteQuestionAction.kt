/*
 * Click handler that stores its question in the shared pending-deletion state; nothing is deleted
 * here.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.model.Question

internal class DeleteQuestionAction(
    private val question: Question,
    private val toDelete: MutableState<Question?>,
) : () -> Unit {
    override fun invoke() {
        toDelete.value = question
    }
}
