/*
 * Serializable enum naming a question's origin; kotlinx encodes it by constant name.
 */
package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class QuestionSource { IMPORT, AI, MANUAL }
