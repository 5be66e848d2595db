/*
 * Works out topic tags for a free-text name by substring keyword matching, joins them into a
 * comma-separated string, and splits such a string back into a set. The string fromName builds is
 * the format split reads.
 */
package com.brasania.rescuer.domain

object TopicTags {
    val all: List<String> = listOf(
        "函数与映射",
        "极限的运算",
        "无穷小与连续性",
        "三角函数",
        "导数计算",
        "中值定理与导数应用",
        "不定积分",
        "定积分",
        "定积分的应用",
        "微分方程",
        "向量与空间解析几何",
        "多元函数微分",
        "重积分",
        "曲线积分与曲面积分",
        "无穷级数",
    )

    /**
     * Each key is one of the topics in all. A topic is picked when any of its keywords occurs in
     * the name, so one name can get several tags.
     */
    private val map: Map<String, List<String>> = mapOf(
        "函数与映射" to listOf("映射", "函数的概念", "初等函数"),
        "极限的运算" to listOf("极限", "运算法则", "重要极限", "存在准则"),
        "无穷小与连续性" to listOf("无穷小", "连续", "间断", "闭区间"),
        "三角函数" to listOf("三角", "正弦", "余弦", "正切"),
        "导数计算" to listOf("导数概念", "求导", "微分", "高阶导数", "参数方程"),
        "中值定理与导数应用" to listOf("中值定理", "洛必达", "泰勒", "单调", "凹凸", "极值", "曲率", "图形"),
        "不定积分" to listOf("不定积分", "换元", "分部积分", "有理函数", "积分表"),
        "定积分" to listOf("定积分", "微积分基本", "反常积分", "审敛"),
        "定积分的应用" to listOf("面积", "体积", "弧长", "元素法", "物理"),
        "微分方程" to listOf("微分方程", "可分离", "齐次方程", "线性方程", "降阶"),
        "向量与空间解析几何" to listOf("向量", "数量积", "平面", "空间直线", "曲面"),
        "多元函数微分" to listOf("多元", "偏导数", "全微分", "方向导数", "梯度", "隐函数"),
        "重积分" to listOf("二重", "三重", "重积分"),
        "曲线积分与曲面积分" to listOf("曲线积分", "曲面积分", "格林", "高斯", "斯托克斯"),
        "无穷级数" to listOf("级数", "幂级数", "傅里叶"),
    )

    /**
     * Tags keep the map's declaration order, and no match gives an empty string. For example,
     * "定积分面积" yields "定积分,定积分的应用".
     */
    fun fromName(name: String): String =
        map.entries.filter { (_, kws) -> kws.any { kw -> name.contains(kw) } }
            .map { it.key }.joinToString(",")

    /**
     * Pieces are trimmed, and blanks and duplicates are dropped, so an empty string gives an empty
     * set.
     */
    fun split(tags: String): Set<String> =
        tags.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
}
