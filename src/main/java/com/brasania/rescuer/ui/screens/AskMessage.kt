/*
 * Models one chat entry: its sender side, text, and whether a diagram is expected.
 */
package com.brasania.rescuer.ui.screens

internal data class AskMessage(
    val fromUser: Boolean,
    val text: String,
    val expectsDiagram: Boolean = false
)
