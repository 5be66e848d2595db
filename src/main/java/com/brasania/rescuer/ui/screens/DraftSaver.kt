package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.db.DraftDao
import com.brasania.rescuer.data.model.DraftPage
import com.brasania.rescuer.domain.DraftInk
import com.brasania.rescuer.domain.InkStroke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Persists the ink of one draft, keyed by [key]. An empty stroke list deletes the row.
 *
 * Two paths:
 *  - [persist] — the suspending save.
 *  - [persistBlocking] — blocks the caller until the save finishes or [timeoutMs] elapses.
 *
 * Both fail soft: any failure is reported as false instead of being thrown.
 */
object DraftSaver {

    /** @return true when the write landed. */
    suspend fun persist(dao: DraftDao, key: String, list: List<InkStroke>): Boolean =
        runCatching {
            // An empty list deletes the row instead of storing encoded empty ink, so a cleared
            // draft leaves no row behind.
            if (list.isEmpty()) dao.delete(key)
            else dao.upsert(DraftPage(key, DraftInk.encode(list)))
        }.isSuccess

    /**
     * Blocks the calling thread for at most about timeoutMs, 1500 ms by default.
     */
    fun persistBlocking(
        dao: DraftDao,
        key: String,
        list: List<InkStroke>,
        timeoutMs: Long = 1500L
    ): Boolean = runBlocking {
        // Runs the save on the I/O dispatcher, bounded by timeoutMs; a timeout counts as a failed save.
        withTimeoutOrNull(timeoutMs) {
            // The blocked caller only waits while the DAO work runs on Dispatchers.IO.
            withContext(Dispatchers.IO) { persist(dao, key, list) }
        } ?: false
    }
}
