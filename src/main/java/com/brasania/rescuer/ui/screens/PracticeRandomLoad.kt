/*
 * Loads n random questions into the practice list, titled by the requested count, and resets
 * openIndex to -1.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.domain.service.PracticeService

internal suspend fun loadPracticeRandom(nav: PracticeNavState, n: Int, practice: PracticeService) {
    nav.listTitle = "随机 $n 道"
    nav.listQuestions = practice.random(n)
    nav.openIndex = -1
}
