/*
 * Prepares the question bank in three steps that run in order.
 */
package com.brasania.rescuer.ui

import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.importing.ImportService

/** 题库为空时导入内置教材，刷新主题映射并重分类未分类的错题。 */
internal suspend fun seedRepository(repo: Repository) {
    // Runs first so the following steps work on the seeded data.
    Seeder.seedIfEmpty(repo)
    repo.ensureTopics()
    ImportService(repo).reclassifyUnclassified()
}
