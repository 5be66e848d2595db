package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/** 做题模式 */
@Serializable
enum class AttemptMode { PRACTICE, REVIEW }
