/*
 * Serializable enum of four question kinds; renaming a constant changes its serialized form.
 */
package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class QuestionType { CHOICE, BLANK, CALC, PROOF }
