package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.repo.Repository

class ScreensKtExternalSyntheticLambda4(
    val list: List<*>,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val repository: Repository,
    val number: Int,
    val function: Function2<*, *, *>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The LazyListScope given at invoke time goes last, after all eleven captured values,
        // matching the parameter order of PracticeQuestionsScreen$lambda$4.
        return `PracticeQuestionsScreen$lambda$4`(list, state, state1, repository, number, function, state2, state3, state4, state5, state6, scope)
    }
}
