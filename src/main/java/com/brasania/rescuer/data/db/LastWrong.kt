package com.brasania.rescuer.data.db

/** 题目 id + 它最近一次被判的时间（用于按"最近"排序） */
data class LastWrong(val questionId: Long, val lastWrongAt: Long)
