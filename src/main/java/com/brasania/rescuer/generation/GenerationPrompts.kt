/*
 * Builds prompt strings that ask a language model for higher-math questions in three modes: by
 * knowledge point, by a free-text description, or as variants of a reference question. Each
 * builder puts its arguments into a raw-string template, embeds the shared formatRules text, and
 * ends with a one-line JSON example of a "questions" array. That example lists the fields expected
 * back: stem, answer, solution, standard, hint1, hint2, type, difficulty, chapter and
 * knowledgePoint. Only byKnowledgePoint fills difficulty and knowledgePoint in that example from
 * its arguments; the other two show a fixed difficulty of 3 and an empty knowledgePoint.
 */
package com.brasania.rescuer.generation

/**
 * 题目生成 Prompt 模板
 *
 * 三种生成模式：按知识点 / 按描述 / AI 变式（参考错题原题）。
 */

object GenerationPrompts {

    /**
     * Private and shared by all three builders, so any change to these rules reaches every mode at
     * once. Inside a Kotlin raw string a bare dollar sign would begin interpolation, so ${'$'} is
     * used to emit a literal one; ${'$'}x${'$'} renders as $x$, the inline-math delimiters the
     * rules demand. trimIndent removes the indentation common to all lines before this value is
     * reused.
     */
    private val formatRules = """
        输出格式要求：
        1. 题干（stem）：用中文书写，其中的数学公式一律用 ${'$'}...${'$'} 包裹（例如：求 ${'$'}\lim_{x \to 0} \frac{\sin x}{x}${'$'} 的值），公式必须用 ${'$'} 包裹才能正确渲染，绝不能裸写 LaTeX。
        2. 公式必须用标准 LaTeX 命令：分数写 \frac{a}{b}、根号写 \sqrt{x}、上标写 x^{2}、下标写 a_{n}；严禁使用 Unicode 数学符号（如 √ ² ³ ∑ ∫ ≤）或扁平写法（如 a/b、x^2、√x、2^n、(1+2/n)^n）代替 LaTeX 命令，否则无法正确排版。
        3. 解析（solution）：用 Step 1、Step 2、Step 3... 逐步串联，每一步先说思考角度（为什么想到用这个方法/定理，这一步在处理什么），再给规范的书写过程；最后一步给出结论。
        4. answer 只写最终答案，用纯 LaTeX，不要用 ${'$'} 包裹（写 \frac{1}{2}，不要写 ${'$'}\frac{1}{2}${'$'}）。hint1 是思路方向提示，hint2 是关键步骤提示。
        4b. **standard = 答题卡版过程**：就是**考试答题卡上该怎么写** ——
            只写必要的推导步骤与结论，**直接一行一步，不要写 `Step 1:` 这类编号前缀**；
            **不要写"为什么想到这么做"的讲解、不要口语化解释**。
            它和 solution 是同一套解法的两种写法：solution 讲给人听懂，standard 抄到卷子上、更简洁。
        5. 自动判断每道题的题型（type：choice 选择 / fill 填空 / calc 计算 / proof 证明）和难度（difficulty：1-5 整数）。
        6. 解析必须一次给出确定、自信、规范的解答；严禁自我批驳、犹豫、反复改口，严禁出现「用户」「原答案」「我按」「我调整」「可能题目」等元话语；不要讨论题目出得好不好。
        7. 题目必须多样化：同批题目的数字、函数、表达式结构、设问角度要各不相同，涵盖该考点的不同题型与技巧（如直接计算、逆推、含参讨论、概念辨析），避免只换数字的雷同模板题。
        8. 如果一道题含多个小问（（1）（2）（3）…），解析里**每个小问各起一段**、段首原样写出该小问标记，
           且**每个小问内部步骤都从 Step 1 重新开始**，不要串成一条连续流水线；
           hint1/hint2 也**必须覆盖每一个小问**（同样用「（1）」「（2）」分段），不能只给第一个小问的提示。
    """.trimIndent()

    /** 按知识点生成 */
    fun byKnowledgePoint(kpName: String, count: Int, difficulty: Int) = """
        请出 $count 道关于「$kpName」的高等数学题，难度 $difficulty（1 到 5）。
        $formatRules
        严格按如下 JSON 格式输出，不要输出任何其他文字：
        {"questions":[{"stem":"...","answer":"...","solution":"Step 1: ... Step 2: ...","standard":"...","hint1":"...","hint2":"...","type":"calc","difficulty":$difficulty,"chapter":"","knowledgePoint":"$kpName"}]}
    """.trimIndent()

    /** 按描述生成（AI 自动匹配/构造知识点） */
    fun byDescription(desc: String, count: Int) = """
        请出 $count 道满足以下要求的高等数学题：$desc
        $formatRules
        严格按如下 JSON 格式输出：
        {"questions":[{"stem":"...","answer":"...","solution":"Step 1: ... Step 2: ...","standard":"...","hint1":"...","hint2":"...","type":"calc","difficulty":3,"chapter":"","knowledgePoint":""}]}
    """.trimIndent()

    /** 参考错题原题，生成同类型、同知识点的变式题 */
    fun variantsFromMistake(stem: String, answer: String, count: Int) = """
        下面是一道高等数学题，请出 $count 道同类型、同知识点的变式题（不要和原题重复）。
        参考题：$stem
        $formatRules
        特别注意：变式题是全新题目，解析直接规范书写即可，绝对不要提及、比较或怀疑参考题的答案。
        严格按如下 JSON 格式输出：
        {"questions":[{"stem":"...","answer":"...","solution":"Step 1: ... Step 2: ...","standard":"...","hint1":"...","hint2":"...","type":"calc","difficulty":3,"chapter":"","knowledgePoint":""}]}
    """.trimIndent()
}
