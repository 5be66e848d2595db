package com.brasania.rescuer.domain

/** 掌握分类：[ReviewScheduler.masteryOf] 把复习档位映射到这里。 */
enum class MasteryState { UNMASTERED, LEARNING, MASTERED }
