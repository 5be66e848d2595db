package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.domain.service.SolverService
import kotlinx.coroutines.CoroutineScope

class ScreensKtExternalSyntheticLambda30(
    val client: AiClient,
    val function: Function0<*>,
    val scope: CoroutineScope,
    val service: SolverService?,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>) : Function0<Unit> {
    override fun invoke() {
        // Same captured values as ScreensKtExternalSyntheticLambda29, but the call goes to
        // PracticeQuestionsScreen$lambda$30 instead.
        return `PracticeQuestionsScreen$lambda$30`(client, function, scope, service, state, state1, state2)
    }
}
