/*
 * Click handler that stores its one homework in the shared deleting state each time it is invoked,
 * replacing any earlier value.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Homework

internal class DeleteHomeworkClick(private val hw: Homework,
                                   private val deleting: MutableState<Homework?>) :
    () -> Unit {
    override fun invoke() {
        deleting.value = hw
    }
}
