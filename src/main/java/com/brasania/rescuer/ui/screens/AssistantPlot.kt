package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.domain.SolutionSteps
import com.brasania.rescuer.domain.service.SolverService

// Asks the solver for a plot of the typed question; on any failure the error message is shown instead.
suspend fun assistantPlot(
    solver: SolverService?,
    plotting: MutableState<Boolean>,
    input: MutableState<String>,
    plotText: MutableState<String>
) {
    plotting.value = true
    plotText.value = try {
        if (solver == null) {
            // A missing solver throws into the same catch, so its message becomes the plot text
            // and plotting is still reset.
            throw IllegalStateException("\u8bf7\u5148\u767b\u5f55")
        }
        val prompt = SolutionSteps.buildDiagramPrompt(
            input.value,
            "\u628a\u5b83\u6d89\u53ca\u7684\u51fd\u6570\u753b\u51fa\u6765\uff0c\u6807\u51fa\u5173\u952e\u70b9",
            "plot"
        )
        // The identity lambda leaves the built prompt as is; assistantSolve maps input through
        // AiHelpers.solvePrompt instead.
        solver.solve(prompt) { it }
    } catch (e: Exception) {
        "\u753b\u56fe\u5931\u8d25\uff1a" + e.message
    }
    plotting.value = false
}
