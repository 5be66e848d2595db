package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.Composer
import com.brasania.rescuer.data.repo.Repository

class ScreensKtExternalSyntheticLambda44(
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
    override fun invoke(composer: Composer?, changed: Int) {
        // Same fields and order as ScreensKtExternalSyntheticLambda22, but the call goes to
        // MockPaperScreen$lambda$44 rather than PracticeQuestionsScreen$lambda$22.
        return `MockPaperScreen$lambda$44`(repository, list, number, number1, number2, set, map, number3, flag, function, function1, function2, number4, number5, composer, changed)
    }
}
