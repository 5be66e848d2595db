package com.brasania.rescuer.ui.theme

/**
 * 主题调色板 —— 只换配色，布局与界面不变。
 *
 * 每套方案给出一组 primary / secondary / tertiary 模块色与带色调的底色，
 * 全部沿用同一套 Neobrutalism 风格。
 */
enum class ThemePalette(val key: String, val label: String) {
    /**
     * The key is what fromKey matches, so changing an existing key sends saved values to CREAM.
     */
    ORANGE("orange", "橙红青蓝"),
    MINT("mint", "薄荷粉"),
    PURPLE("purple", "紫罗兰黄"),
    BLUE("blue", "蓝橙"),
    CREAM("cream", "奶油复古");

    /**
     * "light" is checked before the entry lookup. Unknown or empty keys also give CREAM, not the
     * ORANGE default used by BrasaNiaTheme.
     */
    companion object {
        /** 旧 key "light" 映射为 CREAM；未知 key 同样回落到 CREAM。 */
        fun fromKey(key: String): ThemePalette =
            if (key == "light") CREAM else entries.firstOrNull { it.key == key } ?: CREAM
    }
}
