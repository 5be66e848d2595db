/*
 * Names the three tools a stroke can be drawn with; InkStroke defaults to PEN.
 */
package com.brasania.rescuer.domain

import kotlinx.serialization.Serializable

@Serializable
enum class InkTool { PEN, HIGHLIGHTER, ERASER }
