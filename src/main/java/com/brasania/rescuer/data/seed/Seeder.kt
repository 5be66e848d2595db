/*
 * Fills the database with default chapters, knowledge points and formulas for a chosen version,
 * either only when no chapters exist or after clearing those tables and the catalog. Each chapter
 * is inserted alone so its returned id can key its points and formulas.
 */
package com.brasania.rescuer.data.seed

import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.Formula
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.repo.Repository

object Seeder {

    /** 若章节为空则按 version 来源种入默认目录、知识点与公式。 */
    suspend fun seedIfEmpty(repo: Repository, version: String = "tongji") {
        // Only the chapter table is checked, so leftover points or formulas do not stop seeding.
        if (repo.chapterDao.getAll().isEmpty()) seed(repo, version)
    }

    /** 清空公式、知识点、章节与旧题库后按 version 重新种入。 */
    suspend fun rebuild(repo: Repository, version: String) {
        repo.formulaDao.deleteAll()
        repo.knowledgePointDao.deleteAll()
        repo.chapterDao.deleteAll()
        repo.questionDao.clearCatalog()
        seed(repo, version)
    }

    private suspend fun seed(repo: Repository, version: String) {
        SeedData.byVersion(version).forEachIndexed { ci, ch ->
            val chapterId = repo.chapterDao.insertAll(
                listOf(Chapter(name = ch.name, sortOrder = ci))
            ).first()
            // Numbering is 1-based, so the third point of the second chapter becomes "2.3 name".
            val sec = ci + 1
            ch.points.forEachIndexed { pi, p ->
                repo.knowledgePointDao.insertAll(
                    listOf(KnowledgePoint(chapterId = chapterId, name = "$sec.${pi + 1} $p"))
                )
            }
            repo.formulaDao.insertAll(
                ch.formulas.map { f ->
                    Formula(chapterId = chapterId, name = f.name, contentLatex = f.latex, note = f.note)
                }
            )
        }
    }
}
