/*
 * Holds three fixed calculus-textbook outlines as lists of ChapterSpec, each chapter pairing its
 * section titles with FormulaSeed entries, built once when the object is first used and never
 * changed afterwards. byVersion and label share the same keys: "neu" and "yuke" pick their own
 * outline and display name, and any other string, including an empty one, falls to the Tongji
 * outline and name, so a new version needs a branch in both functions to stay consistent. The
 * outline property ignores version and always returns outlineTongji. The Tongji and NEU lists have
 * 12 chapters each; the Yuke list has 5.
 */
package com.brasania.rescuer.data.seed

/**
 * 高数内置知识库 — 3 份教材大纲 + 典型公式 LaTeX。
 *
 *  tongji : 同济大学版·第八版（默认）
 *  neu    : 东北大学版·第二版
 *  yuke   : 预科教材·人教修订版
 *
 * 按教材版本选取对应的 seed 大纲；LaTeX 为公式原文。
 */
object SeedData {

    /**
     * One formula entry. name is the display title and latex is LaTeX source; each doubled
     * backslash in the Kotlin literals becomes one backslash at runtime, so "\\lim_{x \\to 0}"
     * yields \lim_{x \to 0}. note defaults to an empty string, and every entry in the three
     * outlines passes only name and latex, so note is always empty here. As a data class it
     * compares by value. For example, the first-limit entry has identical strings in all three
     * outlines, so those entries are equal, while the two L'Hôpital strings differ in spacing and
     * are not equal.
     */
    data class FormulaSeed(
        val name: String,
        val latex: String,
        val note: String = "",
    )

    /**
     * One chapter of an outline. points lists section titles in textbook order. A single entry may
     * join two topics with a space, as "极限存在准则 两个重要极限" does, and it still counts as one point.
     * formulas holds that chapter's FormulaSeed entries in display order, and every chapter in the
     * three outlines has at least one. Chapter names repeat across outlines but not within any one
     * of them, so a name alone does not say which textbook a chapter belongs to.
     */
    data class ChapterSpec(
        val name: String,
        val points: List<String>,
        val formulas: List<FormulaSeed>,
    )

    /** 同济大学版·第八版 */
    val outlineTongji: List<ChapterSpec> = listOf(
        ChapterSpec("函数与极限", listOf(
            "映射与函数", "数列的极限", "函数的极限", "无穷小与无穷大", "极限运算法则",
            "极限存在准则 两个重要极限", "无穷小的比较", "函数的连续性与间断点",
            "连续函数的运算与初等函数的连续性", "闭区间上连续函数的性质",
        ), listOf(
            FormulaSeed("第一重要极限", "\\lim_{x \\to 0}\\frac{\\sin x}{x}=1"),
            FormulaSeed("第二重要极限", "\\lim_{x \\to \\infty}\\left(1+\\frac{1}{x}\\right)^{x}=e"),
            FormulaSeed("等价无穷小", "\\sin x \\sim x,\\; \\tan x \\sim x,\\; 1-\\cos x \\sim \\frac{x^{2}}{2},\\; \\ln(1+x) \\sim x,\\; e^{x}-1 \\sim x"),
        )),
        ChapterSpec("导数与微分", listOf(
            "导数概念", "函数的求导法则", "高阶导数",
            "隐函数及由参数方程所确定的函数的导数 相关变化率", "函数的微分",
        ), listOf(
            FormulaSeed("基本求导公式", "(x^{n})'=nx^{n-1},\\;(\\sin x)'=\\cos x,\\;(\\cos x)'=-\\sin x,\\;(e^{x})'=e^{x},\\;(\\ln x)'=\\frac{1}{x}"),
            FormulaSeed("微分定义", "dy=f'(x)\\,dx"),
        )),
        ChapterSpec("微分中值定理与导数的应用", listOf(
            "微分中值定理", "洛必达法则", "泰勒公式", "函数的单调性与曲线的凹凸性",
            "函数的极值与最大值最小值", "函数图形的描绘", "曲率",
        ), listOf(
            FormulaSeed("拉格朗日中值定理", "f(b)-f(a)=f'(\\xi)(b-a)"),
            FormulaSeed("洛必达法则", "\\lim \\frac{f(x)}{g(x)}=\\lim \\frac{f'(x)}{g'(x)}"),
            FormulaSeed("泰勒公式", "f(x)=f(x_0)+f'(x_0)(x-x_0)+\\frac{f''(x_0)}{2!}(x-x_0)^{2}+\\cdots"),
        )),
        ChapterSpec("不定积分", listOf(
            "不定积分的概念与性质", "换元积分法", "分部积分法", "有理函数的积分", "积分表的使用",
        ), listOf(
            FormulaSeed("换元积分法", "\\int f(g(x))g'(x)\\,dx=\\int f(u)\\,du"),
            FormulaSeed("分部积分法", "\\int u\\,dv=uv-\\int v\\,du"),
            FormulaSeed("基本积分表", "\\int x^{n}\\,dx=\\frac{x^{n+1}}{n+1}+C,\\;\\int \\frac{1}{x}\\,dx=\\ln|x|+C,\\;\\int e^{x}\\,dx=e^{x}+C"),
        )),
        ChapterSpec("定积分", listOf(
            "定积分的概念与性质", "微积分基本公式", "定积分的换元法和分部积分法",
            "反常积分", "反常积分的审敛法 Γ函数",
        ), listOf(
            FormulaSeed("牛顿-莱布尼茨公式", "\\int_{a}^{b}f(x)\\,dx=F(b)-F(a)"),
            FormulaSeed("定积分分部", "\\int_{a}^{b}u\\,dv=uv\\big|_{a}^{b}-\\int_{a}^{b}v\\,du"),
        )),
        ChapterSpec("定积分的应用", listOf(
            "定积分的元素法", "定积分在几何学上的应用", "定积分在物理学上的应用",
        ), listOf(
            FormulaSeed("旋转体体积(绕x轴)", "V=\\pi\\int_{a}^{b}[f(x)]^{2}\\,dx"),
            FormulaSeed("曲线弧长", "s=\\int_{a}^{b}\\sqrt{1+[f'(x)]^{2}}\\,dx"),
            FormulaSeed("柱壳法体积", "V=2\\pi\\int_{a}^{b}xf(x)\\,dx"),
        )),
        ChapterSpec("微分方程", listOf(
            "微分方程的基本概念", "可分离变量的微分方程", "齐次方程", "一阶线性微分方程",
            "可降阶的高阶微分方程", "高阶线性微分方程", "常系数齐次线性微分方程",
            "常系数非齐次线性微分方程",
        ), listOf(
            FormulaSeed("可分离变量", "\\frac{dy}{dx}=f(x)g(y)\\Rightarrow \\int \\frac{dy}{g(y)}=\\int f(x)\\,dx"),
            FormulaSeed("一阶线性方程通解", "y=e^{-\\int P\\,dx}\\left(\\int Q\\,e^{\\int P\\,dx}\\,dx+C\\right)"),
        )),
        ChapterSpec("向量代数与空间解析几何", listOf(
            "向量及其线性运算", "数量积 向量积 混合积", "平面及其方程", "空间直线及其方程",
            "曲面及其方程", "空间曲线及其方程",
        ), listOf(
            FormulaSeed("向量点积", "\\vec{a}\\cdot\\vec{b}=|\\vec{a}||\\vec{b}|\\cos\\theta"),
            FormulaSeed("向量叉积", "|\\vec{a}\\times\\vec{b}|=|\\vec{a}||\\vec{b}|\\sin\\theta"),
            FormulaSeed("平面方程", "A(x-x_0)+B(y-y_0)+C(z-z_0)=0"),
        )),
        ChapterSpec("多元函数微分法及其应用", listOf(
            "多元函数的基本概念", "偏导数", "全微分", "多元复合函数的求导法则", "隐函数的求导公式",
            "多元函数微分学的几何应用", "方向导数与梯度", "多元函数的极值及其求法",
        ), listOf(
            FormulaSeed("全微分", "dz=\\frac{\\partial z}{\\partial x}\\,dx+\\frac{\\partial z}{\\partial y}\\,dy"),
            FormulaSeed("复合函数链式法则", "\\frac{dz}{dt}=\\frac{\\partial z}{\\partial x}\\frac{dx}{dt}+\\frac{\\partial z}{\\partial y}\\frac{dy}{dt}"),
        )),
        ChapterSpec("重积分", listOf(
            "二重积分的概念与性质", "二重积分的计算法", "三重积分", "重积分的应用", "含参变量的积分",
        ), listOf(
            FormulaSeed("二重积分(直角坐标)", "\\iint_{D}f(x,y)\\,d\\sigma=\\int_{a}^{b}\\int_{\\varphi_1(x)}^{\\varphi_2(x)}f(x,y)\\,dy\\,dx"),
            FormulaSeed("二重积分(极坐标)", "\\iint_{D}f(\\rho\\cos\\theta,\\rho\\sin\\theta)\\rho\\,d\\rho\\,d\\theta"),
        )),
        ChapterSpec("曲线积分与曲面积分", listOf(
            "对弧长的曲线积分", "对坐标的曲线积分", "格林公式及其应用",
            "对面积的曲面积分", "对坐标的曲面积分", "高斯公式 斯托克斯公式",
        ), listOf(
            FormulaSeed("格林公式", "\\oint_{L}P\\,dx+Q\\,dy=\\iint_{D}\\left(\\frac{\\partial Q}{\\partial x}-\\frac{\\partial P}{\\partial y}\\right)\\,dx\\,dy"),
            FormulaSeed("高斯公式", "\\oiint_{\\Sigma}P\\,dy\\,dz+Q\\,dz\\,dx+R\\,dx\\,dy=\\iiint_{\\Omega}\\left(\\frac{\\partial P}{\\partial x}+\\frac{\\partial Q}{\\partial y}+\\frac{\\partial R}{\\partial z}\\right)\\,dv"),
        )),
        ChapterSpec("无穷级数", listOf(
            "常数项级数的概念和性质", "常数项级数的审敛法", "幂级数",
            "函数展开成幂级数", "傅里叶级数", "一般周期函数的傅里叶级数",
        ), listOf(
            FormulaSeed("几何级数", "\\sum_{n=0}^{\\infty}aq^{n}=\\frac{a}{1-q}\\;(|q|<1)"),
            FormulaSeed("p级数", "\\sum_{n=1}^{\\infty}\\frac{1}{n^{p}}\\;\\text{收敛}\\Leftrightarrow p>1"),
            FormulaSeed("幂级数收敛半径", "R=\\lim_{n\\to\\infty}\\left|\\frac{a_{n}}{a_{n+1}}\\right|"),
        )),
    )

    /** 东北大学版·第二版（精简） */
    val outlineNeu: List<ChapterSpec> = listOf(
        ChapterSpec("函数与极限", listOf(
            "函数", "数列的极限", "函数的极限", "极限的运算法则",
            "极限存在准则 两个重要极限", "无穷小的比较",
        ), listOf(
            FormulaSeed("第一重要极限", "\\lim_{x \\to 0}\\frac{\\sin x}{x}=1"),
            FormulaSeed("第二重要极限", "\\lim_{x \\to \\infty}\\left(1+\\frac{1}{x}\\right)^{x}=e"),
            FormulaSeed("等价无穷小", "\\sin x \\sim x,\\; \\tan x \\sim x,\\; \\ln(1+x) \\sim x"),
        )),
        ChapterSpec("导数与微分", listOf(
            "导数的概念", "函数的微分", "求导公式", "高阶导数",
        ), listOf(
            FormulaSeed("基本求导公式", "(x^{n})'=nx^{n-1},\\;(\\sin x)'=\\cos x,\\;(e^{x})'=e^{x},\\;(\\ln x)'=\\frac{1}{x}"),
            FormulaSeed("微分定义", "dy=f'(x)\\,dx"),
        )),
        ChapterSpec("微分中值定理与导数的应用", listOf(
            "微分中值定理", "洛必达法则", "泰勒公式",
            "函数的单调性与极值", "曲线的凹凸性与函数图形的描绘",
        ), listOf(
            FormulaSeed("拉格朗日中值定理", "f(b)-f(a)=f'(\\xi)(b-a)"),
            FormulaSeed("洛必达法则", "\\lim \\frac{f(x)}{g(x)}=\\lim \\frac{f'(x)}{g'(x)}"),
        )),
        ChapterSpec("不定积分", listOf(
            "不定积分的概念与性质", "换元积分法", "分部积分法", "有理函数的积分",
        ), listOf(
            FormulaSeed("分部积分法", "\\int u\\,dv=uv-\\int v\\,du"),
            FormulaSeed("基本积分表", "\\int x^{n}\\,dx=\\frac{x^{n+1}}{n+1}+C,\\;\\int \\frac{1}{x}\\,dx=\\ln|x|+C"),
        )),
        ChapterSpec("定积分", listOf(
            "定积分的概念与性质", "微积分基本公式", "定积分的换元法与分部积分法", "反常积分",
        ), listOf(
            FormulaSeed("牛顿-莱布尼茨公式", "\\int_{a}^{b}f(x)\\,dx=F(b)-F(a)"),
            FormulaSeed("旋转体体积", "V=\\pi\\int_{a}^{b}[f(x)]^{2}\\,dx"),
        )),
        ChapterSpec("定积分的应用", listOf(
            "定积分的元素法", "定积分在几何上的应用", "定积分在物理上的应用",
        ), listOf(
            FormulaSeed("曲线弧长", "s=\\int_{a}^{b}\\sqrt{1+[f'(x)]^{2}}\\,dx"),
            FormulaSeed("柱壳法体积", "V=2\\pi\\int_{a}^{b}xf(x)\\,dx"),
        )),
        ChapterSpec("微分方程", listOf(
            "微分方程的基本概念", "一阶微分方程", "可降阶的高阶微分方程", "二阶线性微分方程",
        ), listOf(
            FormulaSeed("一阶线性方程通解", "y=e^{-\\int P\\,dx}\\left(\\int Q\\,e^{\\int P\\,dx}\\,dx+C\\right)"),
        )),
        ChapterSpec("向量代数与空间解析几何", listOf(
            "向量及其线性运算", "数量积 向量积", "平面及其方程", "空间直线及其方程",
            "曲面及其方程", "空间曲线及其方程",
        ), listOf(
            FormulaSeed("向量点积", "\\vec{a}\\cdot\\vec{b}=|\\vec{a}||\\vec{b}|\\cos\\theta"),
            FormulaSeed("平面方程", "A(x-x_0)+B(y-y_0)+C(z-z_0)=0"),
        )),
        ChapterSpec("多元函数微分学", listOf(
            "多元函数的基本概念", "偏导数", "全微分", "复合函数与隐函数的求导法则", "多元函数的极值",
        ), listOf(
            FormulaSeed("全微分", "dz=\\frac{\\partial z}{\\partial x}\\,dx+\\frac{\\partial z}{\\partial y}\\,dy"),
        )),
        ChapterSpec("重积分", listOf("二重积分", "三重积分", "重积分的应用"), listOf(
            FormulaSeed("二重积分(极坐标)", "\\iint_{D}f(\\rho\\cos\\theta,\\rho\\sin\\theta)\\rho\\,d\\rho\\,d\\theta"),
        )),
        ChapterSpec("曲线积分与曲面积分", listOf(
            "对弧长的曲线积分", "对坐标的曲线积分", "格林公式", "曲面积分", "高斯公式与斯托克斯公式",
        ), listOf(
            FormulaSeed("格林公式", "\\oint_{L}P\\,dx+Q\\,dy=\\iint_{D}\\left(\\frac{\\partial Q}{\\partial x}-\\frac{\\partial P}{\\partial y}\\right)\\,dx\\,dy"),
        )),
        ChapterSpec("无穷级数", listOf(
            "常数项级数", "正项级数的审敛法", "幂级数", "函数展开成幂级数", "傅里叶级数",
        ), listOf(
            FormulaSeed("几何级数", "\\sum_{n=0}^{\\infty}aq^{n}=\\frac{a}{1-q}\\;(|q|<1)"),
            FormulaSeed("p级数", "\\sum_{n=1}^{\\infty}\\frac{1}{n^{p}}\\;\\text{收敛}\\Leftrightarrow p>1"),
        )),
    )

    /** 预科教材·人教修订版（精简） */
    val outlineYuke: List<ChapterSpec> = listOf(
        ChapterSpec("极限与连续", listOf(
            "数列的极限", "函数的极限", "无穷小与无穷大", "函数的连续性与间断点",
            "连续函数的运算和初等函数的连续性", "闭区间上连续函数的性质",
        ), listOf(
            FormulaSeed("第一重要极限", "\\lim_{x \\to 0}\\frac{\\sin x}{x}=1"),
            FormulaSeed("第二重要极限", "\\lim_{x \\to \\infty}\\left(1+\\frac{1}{x}\\right)^{x}=e"),
            FormulaSeed("等价无穷小", "\\sin x \\sim x,\\; \\tan x \\sim x,\\; 1-\\cos x \\sim \\frac{x^{2}}{2},\\; \\ln(1+x) \\sim x,\\; e^{x}-1 \\sim x"),
        )),
        ChapterSpec("导数与微分", listOf(
            "导数的概念", "函数的求导法则", "高阶导数",
            "隐函数及由参数方程所确定的函数的导数", "函数的微分",
        ), listOf(
            FormulaSeed("导数定义", "f'(x_0)=\\lim_{\\Delta x \\to 0}\\frac{f(x_0+\\Delta x)-f(x_0)}{\\Delta x}"),
            FormulaSeed("复合函数求导", "\\frac{\\mathrm{d}y}{\\mathrm{d}x}=\\frac{\\mathrm{d}y}{\\mathrm{d}u}\\cdot\\frac{\\mathrm{d}u}{\\mathrm{d}x}"),
        )),
        ChapterSpec("微分中值定理及导数的应用", listOf(
            "微分中值定理", "洛必达法则", "函数的单调性与曲线的凹凸性",
            "函数的极值与最大值最小值", "函数图形的描绘",
        ), listOf(
            FormulaSeed("拉格朗日中值定理", "f(b)-f(a)=f'(\\xi)(b-a),\\; \\xi \\in (a,b)"),
            FormulaSeed("洛必达法则", "\\lim\\frac{f(x)}{g(x)}=\\lim\\frac{f'(x)}{g'(x)}"),
        )),
        ChapterSpec("不定积分", listOf(
            "不定积分的概念和性质", "换元积分法", "分部积分法", "有理函数的积分",
        ), listOf(
            FormulaSeed("基本积分公式", "\\int x^{\\alpha}\\,\\mathrm{d}x=\\frac{x^{\\alpha+1}}{\\alpha+1}+C\\;(\\alpha \\neq -1)"),
            FormulaSeed("分部积分公式", "\\int u\\,\\mathrm{d}v=uv-\\int v\\,\\mathrm{d}u"),
        )),
        ChapterSpec("定积分及其应用", listOf(
            "定积分的概念", "定积分的性质", "微积分基本定理",
            "定积分的计算", "广义积分", "定积分的应用",
        ), listOf(
            FormulaSeed("牛顿-莱布尼茨公式", "\\int_{a}^{b}f(x)\\,\\mathrm{d}x=F(b)-F(a)"),
            FormulaSeed("定积分换元公式", "\\int_{a}^{b}f(x)\\,\\mathrm{d}x=\\int_{\\alpha}^{\\beta}f(\\varphi(t))\\varphi'(t)\\,\\mathrm{d}t"),
        )),
    )

    /** 当前默认大纲 */
    val outline: List<ChapterSpec> get() = outlineTongji

    /** 按教材版本取对应大纲（seed 用），未知版本回落到同济版。 */
    fun byVersion(version: String): List<ChapterSpec> = when (version) {
        "neu" -> outlineNeu
        "yuke" -> outlineYuke
        else -> outlineTongji
    }

    /** 版本标签，未知版本回落到同济版。 */
    fun label(version: String): String = when (version) {
        "neu" -> "东北大学版·第二版"
        "yuke" -> "预科教材·人教修订版"
        else -> "同济大学版·第八版"
    }
}
