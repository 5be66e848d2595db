package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/** 答题结果 */
@Serializable
enum class AttemptResult { CORRECT, HALF, WRONG }
