/*
 * Keeps a fixed list of provider presets (label, base URL, model, vision flag) and finds one by
 * its id.
 */
package com.brasania.rescuer.ai

object AiProviders {
    data class Preset(
        val id: String,
        val label: String,
        val baseUrl: String,
        val model: String,
        val vision: Boolean
    )

    val presets = listOf(
        Preset("deepseek", "DeepSeek（文字+图片）",
            "https://api.deepseek.com", "deepseek-flash", true),
        Preset("qwen", "通义千问（文字+图片）",
            "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-vl-plus", true),
        Preset("zhipu", "智谱 AI（文字+图片）",
            "https://open.bigmodel.cn/api/paas/v4", "glm-4v-flash", true),
        Preset("custom", "自定义（OpenAI 兼容）",
            "", "", false)
    )

    /**
     * Linear search; returns null for an unknown id, and the first match if ids repeat.
     */
    fun preset(id: String): Preset? = presets.find { it.id == id }
}
