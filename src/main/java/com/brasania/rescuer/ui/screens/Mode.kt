/*
 * Sealed mode: New holds no id; Existing holds homeworkId, defaulting to 0.
 */
package com.brasania.rescuer.ui.screens

internal sealed interface Mode {
    data object New : Mode
    data class Existing(val homeworkId: Long = 0) : Mode
}
