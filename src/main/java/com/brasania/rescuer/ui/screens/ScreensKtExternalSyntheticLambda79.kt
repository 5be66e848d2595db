package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.Composer
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.repo.Repository

class ScreensKtExternalSyntheticLambda79(
    val repository: Repository,
    val client: AiClient,
    val number: Int,
    val state: PracticeNavState,
    val controller: DraftController,
    val function: Function1<*, *>,
    val number1: Int,
    val number2: Int,
    val number3: Int,
    val set: Set<*>,
    val function1: Function0<*>,
    val function2: Function1<*, *>,
    val function3: Function0<*>,
    val function4: Function0<*>,
    val function5: Function0<*>,
    val flag: Boolean,
    val function6: Function0<*>,
    val function7: Function0<*>,
    val function8: Function0<*>,
    val flag1: Boolean,
    val function9: Function0<*>,
    val function10: Function1<*, *>,
    val integer: Int?,
    val flag2: Boolean,
    val function11: Function0<*>,
    val number4: Int,
    val text: String,
    val number5: Int,
    val number6: Int,
    val number7: Int,
    val number8: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Passes 31 captured values, then composer and changed, strictly by position. Many share a
        // type (Int, Boolean, Function0), so swapping two of them still compiles but hands the
        // wrong value through.
        return `CompanionShellScreen$lambda$79`(repository, client, number, state, controller, function, number1, number2, number3, set, function1, function2, function3, function4, function5, flag, function6, function7, function8, flag1, function9, function10, integer, flag2, function11, number4, text, number5, number6, number7, number8, composer, changed)
    }
}
