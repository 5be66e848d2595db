/*
 * Click callback that stages its question in toDelete, replacing any question staged before.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Question

internal class QuestionDeleteClick(
    private val q: Question,
    private val toDelete: MutableState<Question?>,
) : () -> Unit {

    override fun invoke() {
        toDelete.value = q
    }
}
