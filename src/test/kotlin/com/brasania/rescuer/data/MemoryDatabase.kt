package com.brasania.rescuer.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.data.db.AppDatabase
import com.brasania.rescuer.data.repo.Repository

/**
 * An in-memory database that runs Room's work on the calling thread. With Room's own executor, a test's
 * effects would resume on Room's threads (compose-ui-test's dispatcher is unconfined) and write their state
 * from there, which compose may not hear of.
 */
fun memoryDb(): AppDatabase = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
    .allowMainThreadQueries().setQueryExecutor { it.run() }.setTransactionExecutor { it.run() }.build()

fun memoryRepo() = Repository(memoryDb())
