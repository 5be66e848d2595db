/*
 * Builds the preparatory textbook's contents from SeedData.outlineYuke and merges them into the
 * repository. The chapters list numbers each section as chapter.section when the object is
 * initialized. apply walks that list in order, finds or creates each chapter by name, then inserts
 * only the section labels not yet stored under it. It returns a message with the counts.
 */
package com.brasania.rescuer.domain

import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.SeedData

/**
 * 《高等数学》预科教材目录。
 *
 * 每个小节存成一个知识点，名字统一用「1.1 函数」这种带编号的格式——
 * 既直观（一眼知道在哪一节），又能和已有档案按名字匹配、不会重复导入。
 *
 * 「是否已导入」按该章里是否已有同名（带编号）知识点来判断。
 */
object TextbookCatalog {

    const val BOOK_PUBLISHER = "教育部普通高等学校少数民族预科教材编写组 编 · 人民教育出版社"
    const val BOOK_TITLE = "《高等数学（全一册）》普通高等学校少数民族预科教材（修订版）"

    /** 录入口径说明（对话框里给人看，防止以为已含某章）。 */
    const val SOURCE_NOTE = "目录按原书实拍页逐字录入：全书共 5 章 + 附录（无「微分方程」章）。"

    data class Section(val no: String, val title: String)
    data class ChapterNode(val name: String, val sections: List<Section>)

    /**
     * The ten entries cover indices 0 to 9, so chapterLabel(10, x) falls back to "第11章 x".
     */
    private val CN_NUM = listOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    /** 章序号（从 0 起）→「第一章 …」；超出十章时用阿拉伯数字。 */
    fun chapterLabel(index: Int, name: String): String =
        "第${CN_NUM.getOrElse(index) { (index + 1).toString() }}章 $name"

    /** 小节 →「1.1 函数」 */
    fun sectionLabel(s: Section): String = "${s.no} ${s.title}"

    /** 整本书的章节目录，小节编号按「章号.节号」依次生成。 */
    val chapters: List<ChapterNode> = SeedData.outlineYuke.mapIndexed { i, spec ->
        val chNo = i + 1
        ChapterNode(
            name = spec.name,
            sections = spec.points.mapIndexed { j, name -> Section("$chNo.${j + 1}", name) },
        )
    }

    /**
     * 把整本目录补进档案：同名不重复添加，所以怎么点都安全。
     * 返回给人看的结果文案。
     */
    suspend fun apply(repo: Repository): String {
        var addedChapters = 0
        var addedPoints = 0
        chapters.forEachIndexed { i, node ->
            val chapterId = repo.chapterDao.getByName(node.name)?.id ?: run {
                addedChapters++
                repo.chapterDao.insertAll(listOf(Chapter(name = node.name, sortOrder = i))).first()
            }
            // 已存在的（按完整编号名）跳过；没见过的才加。
            val existing = repo.knowledgePointDao.getByChapter(chapterId).map { it.name }.toSet()
            // Labels are matched by exact text, so a second run inserts nothing and returns the
            // up-to-date message.
            node.sections
                .map { sectionLabel(it) }
                .filter { it !in existing }
                .also { if (it.isNotEmpty()) {
                    repo.knowledgePointDao.insertAll(it.map { n -> KnowledgePoint(chapterId = chapterId, name = n) })
                    addedPoints += it.size
                } }
        }
        return if (addedChapters == 0 && addedPoints == 0) {
            "已经是最新的：目录里的章与知识点都存在了，没有重复添加。"
        } else {
            "已新增 $addedChapters 章、$addedPoints 个知识点；同名的已自动跳过。"
        }
    }
}
