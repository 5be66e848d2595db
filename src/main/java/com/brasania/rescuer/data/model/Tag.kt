package com.brasania.rescuer.data.model

/** 作业分类标签：作业列表按它筛选。 */
data class Tag(val id: Long, val name: String)
