/*
 * Turns the open-homework callback into a no-argument click handler bound to one homework.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Homework

internal class OpenHomeworkClick(private val onOpenHomework: (Homework) -> Unit, private val hw: Homework) :
    () -> Unit {
    override fun invoke() {
        onOpenHomework(hw)
    }
}
