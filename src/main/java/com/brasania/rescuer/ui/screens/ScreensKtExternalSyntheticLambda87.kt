package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.Composer
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository

class ScreensKtExternalSyntheticLambda87(
    val question: Question,
    val repository: Repository,
    val map: Map<*, *>,
    val number: Int,
    val flag: Boolean,
    val flag1: Boolean,
    val function: Function0<*>,
    val function1: Function0<*>,
    val function2: Function0<*>,
    val function3: Function0<*>,
    val number1: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Passes the eleven captured values unchanged, then composer and changed, to
        // SimulatedGaokaoScreen$lambda$$2$lambda$$1 in its parameter order.
        return `SimulatedGaokaoScreen$lambda$$2$lambda$$1`(question, repository, map, number, flag, flag1, function, function1, function2, function3, number1, composer, changed)
    }
}
