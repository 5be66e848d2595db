package com.brasania.rescuer.data.db

/** 能力画像：按主知识点聚合后的做题量 / 错题量 */
data class KpStat(val kp: Long, val total: Int, val wrong: Int)
