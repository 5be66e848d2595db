package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.domain.service.SolverService
import com.brasania.rescuer.ui.AiHelpers

// Solves the typed question; on any failure the error message is shown as the answer.
suspend fun assistantSolve(
    solver: SolverService?,
    loading: MutableState<Boolean>,
    input: MutableState<String>,
    answer: MutableState<String>
) {
    loading.value = true
    answer.value = try {
        // A missing solver throws into the same catch, so its message becomes the answer and
        // loading is still reset.
        if (solver == null) {
            throw IllegalStateException("\u8bf7\u5148\u767b\u5f55")
        }
        solver.solve(input.value) { AiHelpers.solvePrompt(it) }
    } catch (e: Exception) {
        "\u89e3\u7b54\u5931\u8d25\uff1a" + e.message
    }
    loading.value = false
}
