package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Question

// 分组列表：按下标取出题目，再交给 key 函数求该项的 key
internal class GroupItemKey(
    private val key: (Question) -> Any,
    private val items: List<Question>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
