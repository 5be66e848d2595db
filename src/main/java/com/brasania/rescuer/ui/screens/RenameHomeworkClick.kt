/*
 * Click handler that stores its one homework in the shared renaming state each time it is invoked,
 * replacing any earlier value.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Homework

internal class RenameHomeworkClick(private val hw: Homework,
                                   private val renaming: MutableState<Homework?>) :
    () -> Unit {
    override fun invoke() {
        renaming.value = hw
    }
}
