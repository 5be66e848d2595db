package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Question

// 分组列表：按下标取出题目，再交给 contentType 函数求该项的内容类型
internal class GroupItemContentType(
    private val contentType: (Question) -> Any?,
    private val items: List<Question>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
