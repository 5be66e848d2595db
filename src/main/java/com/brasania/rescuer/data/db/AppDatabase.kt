/*
 * The single Room database for the app, holding the fifteen entity tables and one DAO accessor per
 * area. The companion builds one shared instance, with double-checked locking on a volatile field.
 * It registers hand-written migrations that take any on-disk schema from version 1 up to 12, one
 * step at a time. Each migration's SQL has to produce exactly the table, column and index layout
 * that Room derives from the entity classes. Otherwise Room rejects the database when it opens.
 */
package com.brasania.rescuer.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.brasania.rescuer.data.model.AiPaper
import com.brasania.rescuer.data.model.AiPaperQuestion
import com.brasania.rescuer.data.model.AskCache
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.DraftPage
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Folder
import com.brasania.rescuer.data.model.Formula
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.HomeworkItem
import com.brasania.rescuer.data.model.ImportBatch
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.SolutionCache

/**
 * The version must equal the end version of the last migration. If it is raised, a new Migration
 * has to be added and registered in get(). exportSchema writes the schema JSON at build time.
 */
@Database(
    entities = [Question::class, Chapter::class, KnowledgePoint::class, Formula::class, Attempt::class, ImportBatch::class, SolutionCache::class, Folder::class, ExamRecord::class, DraftPage::class, Homework::class, HomeworkItem::class, AskCache::class, AiPaper::class, AiPaperQuestion::class],
    version = 12, exportSchema = true
)
/**
 * DAO instances come from Room's generated subclass, and callers reach them through get(context).
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun questionDao(): QuestionDao
    abstract fun chapterDao(): ChapterDao
    abstract fun knowledgePointDao(): KnowledgePointDao
    abstract fun formulaDao(): FormulaDao
    abstract fun attemptDao(): AttemptDao
    abstract fun importBatchDao(): ImportBatchDao
    abstract fun solutionCacheDao(): SolutionCacheDao
    abstract fun folderDao(): FolderDao
    abstract fun examRecordDao(): ExamRecordDao
    abstract fun draftDao(): DraftDao
    abstract fun homeworkDao(): HomeworkDao
    abstract fun askCacheDao(): AskCacheDao
    abstract fun aiPaperDao(): AiPaperDao

    companion object {
        // 1→2：新建 solution_cache 表（stemKey → 讲解）。纯新增、无数据迁移。
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS solution_cache (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, stemKey TEXT NOT NULL, stem TEXT NOT NULL, solution TEXT NOT NULL, createdAt INTEGER NOT NULL)")
                // A unique index means a second row with the same stemKey fails to insert unless
                // the DAO uses a replace strategy. The index name follows Room's
                // index_<table>_<column> form, which schema validation checks.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_solution_cache_stemKey ON solution_cache (stemKey)")
            }
        }

        // 2→3：新建 folder 表；question 加可空列 folderId（没进夹子 = null）。纯加法、不动旧数据。
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS folder (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL)")
                // No default and no NOT NULL, so every existing question row gets NULL here.
                db.execSQL("ALTER TABLE question ADD COLUMN folderId INTEGER")
            }
        }

        // 3→4：新建 exam_record（模拟考试记录表）。纯加法。
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS exam_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp INTEGER NOT NULL, title TEXT NOT NULL, questionCount INTEGER NOT NULL, score INTEGER NOT NULL, fullScore INTEGER NOT NULL, durationMinutes INTEGER NOT NULL)")
            }
        }

        // 4→5：exam_record 加 detail。新加一列给默认 ''，旧行不回填。
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given,
                // so the DEFAULT '' is required and existing rows read back as empty strings.
                db.execSQL("ALTER TABLE exam_record ADD COLUMN detail TEXT NOT NULL DEFAULT ''")
            }
        }

        // 5→6：question 加 topics。新加一列给默认 ''，旧题不回填。仅 ADD COLUMN。
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE question ADD COLUMN topics TEXT NOT NULL DEFAULT ''")
            }
        }

        // 6→7：新建 draft_page（逐页草稿持久化，主键 pageKey）。纯加法。
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The text pageKey is the primary key, so each page has at most one draft row.
                db.execSQL("CREATE TABLE IF NOT EXISTS draft_page (pageKey TEXT NOT NULL, inkJson TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(pageKey))")
            }
        }

        // 7→8：exam_record 加 draftJson。新加一列给默认 ''。仅 ADD COLUMN。
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE exam_record ADD COLUMN draftJson TEXT NOT NULL DEFAULT ''")
            }
        }

        // 8→9：新建 homework（作业本）+ homework_item（作业×题 多对多）。
        //   纯加法、不动旧数据。
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS homework (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, sourceName TEXT NOT NULL, questionCount INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
                // The composite key lets a question appear in many homeworks, but only once in
                // each one. Inserting the same pair again violates the key.
                db.execSQL("CREATE TABLE IF NOT EXISTS homework_item (homeworkId INTEGER NOT NULL, questionId INTEGER NOT NULL, position INTEGER NOT NULL, addedAt INTEGER NOT NULL, PRIMARY KEY(homeworkId, questionId))")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_homework_item_homeworkId ON homework_item (homeworkId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_homework_item_questionId ON homework_item (questionId)")
            }
        }

        // 9→10：新建 ask_cache（问答缓存，按 askKey 唯一）。
        //   纯加法、不动旧数据。
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS ask_cache (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, askKey TEXT NOT NULL, stem TEXT NOT NULL, focus TEXT NOT NULL, question TEXT NOT NULL, answer TEXT NOT NULL, stepIndex INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ask_cache_askKey ON ask_cache (askKey)")
            }
        }
        // 10→11：新建 AI 组卷的「试卷 + 试卷题」两张表（带 LaTeX 源）。纯加法、不动旧数据。
        internal val MIGRATION_10_11: Migration = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS ai_paper (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, sourceName TEXT NOT NULL, questionCount INTEGER NOT NULL, difficulty INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
                // chapterId and knowledgePointId are the only nullable columns, and every text
                // column is NOT NULL without a default, so the entity must supply all of them.
                db.execSQL("CREATE TABLE IF NOT EXISTS ai_paper_question (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, paperId INTEGER NOT NULL, position INTEGER NOT NULL, stemLatex TEXT NOT NULL, stemRaw TEXT NOT NULL, answerLatex TEXT NOT NULL, solutionLatex TEXT NOT NULL, hint1 TEXT NOT NULL, hint2 TEXT NOT NULL, chapterId INTEGER, knowledgePointId INTEGER, topics TEXT NOT NULL, questionType TEXT NOT NULL, difficulty INTEGER NOT NULL, verifyStatus TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ai_paper_question_paperId ON ai_paper_question (paperId)")
            }
        }

        // 11→12：question 加 standardLatex。新加一列给默认 ''。仅 ADD COLUMN。
        internal val MIGRATION_11_12: Migration = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Follows the same rule as the earlier ADD COLUMN steps. Old question rows get ''
                // for standardLatex.
                db.execSQL("ALTER TABLE `question` ADD COLUMN `standardLatex` TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Volatile makes a fully built instance visible to other threads, so the unlocked first
         * read in get() can be trusted.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The instance is checked once without the lock and again inside it, so only one builder
         * ever runs, even when several threads call this at the same time. Using
         * applicationContext keeps an Activity from being held by the singleton.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "brasania_rescuer.db"
            ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12).build().also { INSTANCE = it }
        }
    }
}
