package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.Composer
import com.brasania.rescuer.data.repo.Repository

class ScreensKtExternalSyntheticLambda22(
    val repository: Repository,
    val list: List<*>,
    val number: Int,
    val number1: Int,
    val number2: Int,
    val set: Set<*>,
    val map: Map<*, *>,
    val number3: Int,
    val flag: Boolean,
    val function: Function2<*, *, *>,
    val function1: Function1<*, *>,
    val function2: Function0<*>,
    val number4: Int,
    val number5: Int) : Function2<Composer?, Int, Unit> {
    /**
     * Holds the values captured when created and passes them, in this order and with composer and
     * changed appended, to PracticeQuestionsScreen$lambda$22.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        return `PracticeQuestionsScreen$lambda$22`(repository, list, number, number1, number2, set, map, number3, flag, function, function1, function2, number4, number5, composer, changed)
    }
}
