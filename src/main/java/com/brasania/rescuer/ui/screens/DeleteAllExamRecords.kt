/*
 * Deletes all exam records through the DAO, then increments the shared refresh counter once the
 * delete returns.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableIntState
import com.brasania.rescuer.data.repo.Repository

private class DeleteAllExamRecords(
    private val repo: Repository,
    private val refresh: MutableIntState
) {
    suspend operator fun invoke() {
        repo.examRecordDao.deleteAll()
        refresh.intValue++
    }
}
