/*
 * Stores and loads Question rows in the question table of a Room database, turning each Kotlin
 * suspend call into a Callable that CoroutinesRoom runs off the caller's thread. Writes use one of
 * three entity adapters (insert, delete by id, full-row update) or one of three shared statements
 * for bulk changes. Each write is wrapped in beginTransaction, setTransactionSuccessful and
 * endTransaction, so an exception rolls the change back. Reads bind their arguments into a pooled
 * RoomSQLiteQuery, run it with a CancellationSignal, find column indexes by name and rebuild each
 * row through the same 23-argument Question constructor. Enum columns are stored as their constant
 * names through four private switch converters used in both directions, and booleans are stored as
 * 1 or 0.
 */
package com.brasania.rescuer.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brasania.rescuer.data.model.Question;
import com.brasania.rescuer.data.model.QuestionSource;
import com.brasania.rescuer.data.model.QuestionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements QuestionDao over the one RoomDatabase passed to the constructor. The adapters and
 * shared statements are created once per instance and reused on every call, so the instance holds
 * no per-call state beyond those reusable statement holders.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class QuestionDao_Impl implements QuestionDao {
  // Database that every method runs against. It supplies transactions, statement compilation and
  // the executors that CoroutinesRoom dispatches the Callables onto.
  private final RoomDatabase __db;

  // Holds the INSERT statement and binds all 23 Question columns into it. insert and insertAll
  // share it, so its bind order must stay in step with the column list in its query.
  private final EntityInsertionAdapter<Question> __insertionAdapterOfQuestion;

  // Deletes by primary key only. Whatever other fields the passed Question carries are ignored, so
  // a stale copy of a question still deletes the current row with that id.
  private final EntityDeletionOrUpdateAdapter<Question> __deletionAdapterOfQuestion;

  // Rewrites every column of the row whose id matches the entity, including columns the caller did
  // not change. A partly filled Question would therefore overwrite stored values with whatever the
  // object holds.
  private final EntityDeletionOrUpdateAdapter<Question> __updateAdapterOfQuestion;

  // Reusable DELETE with no WHERE clause. Like the two holders below, it compiles its SQL on first
  // acquire and hands that compiled statement back out while no other caller holds it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable UPDATE that takes one folder id. The compiled statement keeps its last binding
  // between uses, so clearFolder rebinds the argument on every call before running it.
  private final SharedSQLiteStatement __preparedStmtOfClearFolder;

  // Reusable UPDATE with no arguments that blanks chapterId and knowledgePointId on every row of
  // the table.
  private final SharedSQLiteStatement __preparedStmtOfClearCatalog;

  // Only builds the adapter and statement holders. Their SQL is compiled when each is first
  // acquired or used, so constructing this object does not touch the question table.
  public QuestionDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuestion = new EntityInsertionAdapter<Question>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets the database choose the key instead
        // of storing 0. For example, a new Question built with id 0 is inserted with a NULL id,
        // and insertAndReturnId hands back the row id the database assigned. A nonzero id such as
        // 42 is stored as 42. If a row with 42 already exists, OR ABORT makes the statement fail
        // with a constraint error instead of replacing that row.
        return "INSERT OR ABORT INTO `question` (`id`,`stemLatex`,`stemRaw`,`stemImagePath`,`answerLatex`,`solutionLatex`,`standardLatex`,`hint1`,`hint2`,`chapterId`,`knowledgePointId`,`topics`,`questionType`,`difficulty`,`source`,`aiGenerated`,`verifyStatus`,`mastered`,`reviewStage`,`nextReviewAt`,`flagged`,`folderId`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Question entity) {
        // Parameter positions must match the column list in createQuery one for one: id is 1,
        // stemLatex is 2 and so on up to createdAt at 23. Adding a column means changing the
        // query, this bind order, the update adapter and every read method's constructor call
        // together.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getStemLatex());
        statement.bindString(3, entity.getStemRaw());
        // stemImagePath is one of the five nullable columns. A null path is bound as SQL NULL and
        // read back as null, while the other string columns are bound directly with no null check.
        if (entity.getStemImagePath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStemImagePath());
        }
        statement.bindString(5, entity.getAnswerLatex());
        statement.bindString(6, entity.getSolutionLatex());
        statement.bindString(7, entity.getStandardLatex());
        statement.bindString(8, entity.getHint1());
        statement.bindString(9, entity.getHint2());
        // chapterId is a nullable Long. Null becomes SQL NULL, which is also the value
        // clearCatalog writes, and getByChapter never returns such rows because NULL never equals
        // a bound value.
        if (entity.getChapterId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getChapterId());
        }
        // knowledgePointId follows the same nullable pattern as chapterId. clearCatalog resets
        // both columns together.
        if (entity.getKnowledgePointId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getKnowledgePointId());
        }
        statement.bindString(12, entity.getTopics());
        // The enum is stored as its constant name, so QuestionType.CALC is written as "CALC".
        // Reads turn it back through __QuestionType_stringToEnum, so the two switches must list
        // the same names or stored rows stop loading.
        statement.bindString(13, __QuestionType_enumToString(entity.getQuestionType()));
        statement.bindLong(14, entity.getDifficulty());
        // source is stored as its constant name, such as "MANUAL". getBySource compares raw
        // strings against these stored names.
        statement.bindString(15, __QuestionSource_enumToString(entity.getSource()));
        // SQLite has no boolean type, so true is bound as 1 and false as 0. The read side treats
        // any nonzero value as true, and getFlagged matches on exactly 1.
        final int _tmp = entity.getAiGenerated() ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindString(17, entity.getVerifyStatus());
        final int _tmp_1 = entity.getMastered() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        statement.bindLong(19, entity.getReviewStage());
        // nextReviewAt stays NULL until a review time is set. getDueForReview and getMistakes both
        // filter out rows where it is NULL.
        if (entity.getNextReviewAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getNextReviewAt());
        }
        final int _tmp_2 = entity.getFlagged() ? 1 : 0;
        statement.bindLong(21, _tmp_2);
        // A null folderId leaves the question outside every folder. clearFolder produces the same
        // NULL for rows whose folder is cleared.
        if (entity.getFolderId() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getFolderId());
        }
        // createdAt is a primitive long, so it is always bound as a number and never as NULL.
        statement.bindLong(23, entity.getCreatedAt());
      }
    };
    this.__deletionAdapterOfQuestion = new EntityDeletionOrUpdateAdapter<Question>(__db) {
      @Override
      protected String createQuery() {
        // The key is the only criterion. If no row has that id, the delete affects zero rows and
        // raises no error.
        return "DELETE FROM `question` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Question entity) {
        // Only the primary key is bound, at the single placeholder in the WHERE clause.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfQuestion = new EntityDeletionOrUpdateAdapter<Question>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail this statement with an exception instead of
        // resolving it silently. If no row has the WHERE id, zero rows change and no error is
        // raised.
        return "UPDATE OR ABORT `question` SET `id` = ?,`stemLatex` = ?,`stemRaw` = ?,`stemImagePath` = ?,`answerLatex` = ?,`solutionLatex` = ?,`standardLatex` = ?,`hint1` = ?,`hint2` = ?,`chapterId` = ?,`knowledgePointId` = ?,`topics` = ?,`questionType` = ?,`difficulty` = ?,`source` = ?,`aiGenerated` = ?,`verifyStatus` = ?,`mastered` = ?,`reviewStage` = ?,`nextReviewAt` = ?,`flagged` = ?,`folderId` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Question entity) {
        // Position 1 sets the id column to the entity's own id. Together with position 24 this
        // keeps the key unchanged, so this adapter cannot move a row to a new id.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getStemLatex());
        statement.bindString(3, entity.getStemRaw());
        if (entity.getStemImagePath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStemImagePath());
        }
        statement.bindString(5, entity.getAnswerLatex());
        statement.bindString(6, entity.getSolutionLatex());
        statement.bindString(7, entity.getStandardLatex());
        statement.bindString(8, entity.getHint1());
        statement.bindString(9, entity.getHint2());
        if (entity.getChapterId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getChapterId());
        }
        if (entity.getKnowledgePointId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getKnowledgePointId());
        }
        // Bind positions 12 to 23 mirror the insert adapter exactly. Only the extra WHERE
        // parameter at position 24 differs between the two.
        statement.bindString(12, entity.getTopics());
        statement.bindString(13, __QuestionType_enumToString(entity.getQuestionType()));
        statement.bindLong(14, entity.getDifficulty());
        statement.bindString(15, __QuestionSource_enumToString(entity.getSource()));
        final int _tmp = entity.getAiGenerated() ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindString(17, entity.getVerifyStatus());
        final int _tmp_1 = entity.getMastered() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        statement.bindLong(19, entity.getReviewStage());
        if (entity.getNextReviewAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getNextReviewAt());
        }
        final int _tmp_2 = entity.getFlagged() ? 1 : 0;
        statement.bindLong(21, _tmp_2);
        if (entity.getFolderId() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getFolderId());
        }
        statement.bindLong(23, entity.getCreatedAt());
        // Position 24 feeds the WHERE id = ? clause. The update adapter binds 24 parameters in
        // total against the insert adapter's 23.
        statement.bindLong(24, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every question row is removed. No id is reset by this statement
        // itself.
        final String _query = "DELETE FROM question";
        return _query;
      }
    };
    this.__preparedStmtOfClearFolder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Detaches questions from one folder but keeps the rows. For example, with folderId 5 the
        // rows with folderId 5 get NULL, rows in folder 6 are untouched, and rows already NULL are
        // not matched because NULL = 5 is not true.
        final String _query = "UPDATE question SET folderId = NULL WHERE folderId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearCatalog = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Applies to every row with no filter. Afterwards getByChapter and getByKnowledgePoint
        // return empty lists for any id until new values are written.
        final String _query = "UPDATE question SET chapterId = NULL, knowledgePointId = NULL";
        return _query;
      }
    };
  }

  // Resolves to the row id of the inserted question: the database-chosen key when q's id was 0,
  // otherwise q's own id. A duplicate id makes the OR ABORT insert throw, and the exception
  // reaches the suspended caller after the rollback.
  @Override
  public Object insert(final Question q, final Continuation<? super Long> $completion) {
    // The true flag asks CoroutinesRoom to run the Callable on Room's transaction dispatcher, so
    // this write is serialized with the other transactional writes in this class.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction groups the insert with the success mark below, so a failure
        // leaves no partial write behind.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfQuestion.insertAndReturnId(q);
          // Reached only if the insert did not throw. Without this mark, endTransaction rolls the
          // insert back instead of committing it.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure. It commits when the transaction was marked
          // successful and rolls back otherwise, then ends the transaction.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list inside one transaction and resolves to the row ids in the list's order.
  // If any element fails, for example on a duplicate id, everything inserted earlier in the same
  // call is rolled back too.
  @Override
  public Object insertAll(final List<Question> qs,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Each element is inserted in turn through the shared insert statement. For elements
          // given id 0, the returned list holds the keys the database picked.
          final List<Long> _result = __insertionAdapterOfQuestion.insertAndReturnIdsList(qs);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row with q's id. A missing row is not an error, and the affected-row count from
  // handle is discarded, so callers cannot tell a real delete from a no-op.
  @Override
  public Object delete(final Question q, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds q's id into the cached DELETE statement and runs it inside the
          // surrounding transaction.
          __deletionAdapterOfQuestion.handle(q);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites every column of the stored row with q's values, matched by q's id. If q's id has no
  // row, nothing is written and the call still completes normally.
  @Override
  public Object update(final Question q, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the full-row UPDATE for q. A constraint failure throws here, before
          // setTransactionSuccessful, so nothing is committed.
          __updateAdapterOfQuestion.handle(q);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empties the question table in a single transaction. Other tables are not touched by this
  // statement.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired before the transaction opens and released in the outer
        // finally. This returns it to its holder whether the delete commits, throws or rolls back.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of removed rows, but the count is not passed
            // back to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release must follow every acquire. Otherwise the holder would treat the cached
          // statement as still in use and compile a new one on each later call.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets folderId to NULL on every question that points at the given folder and keeps the
  // questions themselves. A folderId that no row uses changes nothing.
  @Override
  public Object clearFolder(final long folderId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The acquired statement may be the cached one from an earlier call, so the folder id is
        // rebound here on every call before it runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearFolder.acquire();
        int _argIndex = 1;
        // The single placeholder in the UPDATE's WHERE clause is at position 1.
        _stmt.bindLong(_argIndex, folderId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearFolder.release(_stmt);
        }
      }
    }, $completion);
  }

  // Clears chapterId and knowledgePointId on all questions in one transaction. No arguments are
  // bound because the UPDATE has no WHERE clause.
  @Override
  public Object clearCatalog(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearCatalog.acquire();
        try {
          __db.beginTransaction();
          try {
            // Every row counts as affected, including rows already holding NULL in both columns,
            // and the count is discarded.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearCatalog.release(_stmt);
        }
      }
    }, $completion);
  }

  // Resolves to the question with the given id, or to null when no row matches, so Kotlin callers
  // must handle a nullable result.
  @Override
  public Object getById(final long id, final Continuation<? super Question> $completion) {
    final String _sql = "SELECT * FROM question WHERE id = ?";
    // Takes a statement object from Room's shared pool sized for one argument. It must be released
    // exactly once and not touched afterwards, which the finally block inside the Callable
    // guarantees.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound here on the calling thread, before the Callable is scheduled. The statement
    // is therefore fully prepared by the time the query runs.
    _statement.bindLong(_argIndex, id);
    // If the coroutine is cancelled while the query is running, this signal is used to abort the
    // SQLite query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no surrounding transaction: a single SELECT reads a consistent snapshot on its
    // own.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Question>() {
      @Override
      public Question call() throws Exception {
        // Runs the bound SELECT and returns a cursor positioned before the first row. The cursor
        // is not copied into memory first.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name once, before any row is read, rather than assumed
          // from SELECT * order. A renamed or dropped column throws here instead of silently
          // reading the wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final Question _result;
          // moveToFirst returns false on an empty result, which is the null case. When a row
          // exists, only that first row is converted.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            // Columns that may be NULL are checked with isNull first, so the nullable field gets a
            // real null rather than whatever getString or getLong would return for NULL.
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            // For a nullable Long, getLong on a NULL column would give 0 instead of null, which is
            // why the isNull check is needed here.
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            // Turns the stored name back into the enum. An unexpected string, such as a lower-case
            // "calc", throws IllegalArgumentException, and the read fails.
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            // Reads the 0/1 column as an int and treats any nonzero value as true, so a stored 2
            // would also come back as flagged or mastered.
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Arguments are passed by position, so their order must match Question's constructor
            // exactly. Swapping two Long arguments such as chapterId and folderId would still
            // compile but load wrong data.
            _result = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled statement is released. Both run even when a
          // conversion above throws, so nothing leaks on a bad row.
          _cursor.close();
          // Returns the query object to the shared pool. It must not be used after this point.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resolves to every question ordered by ascending id. An empty table gives an empty list, never
  // null.
  @Override
  public Object getAll(final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question ORDER BY id ASC";
    // Zero arguments: the pooled statement carries only the fixed SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // The list is presized to the cursor's row count so adding rows never has to grow it.
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          // The cursor starts before the first row, so the first moveToNext lands on row one and
          // the loop stops after the last row.
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // One Question object is built per row and appended, so the list order is the ORDER BY
            // id ASC order from the query.
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The finally block runs for every exit from the read, including an exception thrown
          // while converting a row. In that case no partial list is returned.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the questions filed under one chapter, in ascending id order. Rows whose chapterId is
  // NULL never match because NULL = ? is not true, so after clearCatalog this returns an empty
  // list for any id.
  @Override
  public Object getByChapter(final long chapterId, final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question WHERE chapterId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The chapter id is bound as a long at the only placeholder.
    _statement.bindLong(_argIndex, chapterId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            // The WHERE clause excludes NULL chapter ids, so in this method's results the null
            // branch is never taken. It remains because the row conversion is the same in every
            // reader.
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The result order is id order, not insertion time. Ids chosen by the database usually
            // grow, but an explicitly given id can place an older row later.
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the questions linked to one knowledge point, in ascending id order. The parameter kpId
  // is matched against the knowledgePointId column only, and chapterId is not consulted.
  @Override
  public Object getByKnowledgePoint(final long kpId,
      final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question WHERE knowledgePointId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // kpId is bound at position 1. Questions with a NULL knowledgePointId can never match.
    _statement.bindLong(_argIndex, kpId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            // Every row returned here has a non-null knowledgePointId equal to kpId, because the
            // WHERE clause filters NULL out.
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the questions in one folder, in ascending id order. After clearFolder for the same id
  // this returns an empty list.
  @Override
  public Object getByFolder(final long folderId, final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question WHERE folderId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // folderId is bound as a long at the only placeholder. An id no row uses simply yields an
    // empty list.
    _statement.bindLong(_argIndex, folderId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            // The folder column is never NULL in this result, because NULL = ? does not match.
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the questions of one enum type, in ascending id order. The enum is matched through its
  // stored name, so only the converter needs to agree with the stored text.
  @Override
  public Object getByType(final QuestionType type,
      final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question WHERE questionType = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The type is converted to its stored name before binding, so QuestionType.PROOF is matched
    // against "PROOF". A null type throws NullPointerException in the converter's switch before
    // any query runs.
    _statement.bindString(_argIndex, __QuestionType_enumToString(type));
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            // In this result each row's type converts back to the requested constant, because the
            // WHERE clause compared the same name string.
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Filters by source using a raw String rather than the enum. The caller must pass a stored name
  // exactly as __QuestionSource_enumToString writes it.
  @Override
  public Object getBySource(final String source,
      final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question WHERE source = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The comparison uses SQLite's default case-sensitive equality. For example, "AI" matches rows
    // written from QuestionSource.AI, while "ai" or "Ai" match nothing.
    _statement.bindString(_argIndex, source);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            // Each matching row still passes through the enum converter. An unknown source string
            // elsewhere in the table is never read here, because only rows equal to the argument
            // are selected.
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the rows whose verifyStatus is exactly the literal 'suspect'. There is no ORDER BY, so
  // the order of the list is whatever SQLite produces and callers should not depend on it.
  @Override
  public Object getSuspect(final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question WHERE verifyStatus = 'suspect'";
    // No parameters are bound: the filter value is written into the SQL itself.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            // In this result verifyStatus always reads back as "suspect", since the WHERE clause
            // compared that exact text.
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the rows whose flagged column equals 1, in no defined order. The adapters only ever
  // write 1 or 0, so this matches every question saved with flagged true.
  @Override
  public Object getFlagged(final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question WHERE flagged = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            // Because of the WHERE clause, _tmpFlagged below always comes out true for the rows
            // returned here.
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns at most limit questions whose review time has arrived, earliest first. For example,
  // with nextReviewAt values 100, 200, 300 and NULL, now 250 and limit 1, the rows 100 and 200
  // qualify, the NULL row is excluded, and only the row at 100 is returned.
  @Override
  public Object getDueForReview(final long now, final int limit,
      final Continuation<? super List<Question>> $completion) {
    // The IS NOT NULL test states the exclusion explicitly, although NULL <= ? would not match
    // anyway. In SQLite a negative LIMIT means no limit, and a limit of 0 returns an empty list.
    final String _sql = "SELECT * FROM question WHERE nextReviewAt IS NOT NULL AND nextReviewAt <= ? ORDER BY nextReviewAt ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // now and limit are bound by position, 1 then 2, in the order their placeholders appear in the
    // SQL.
    _statement.bindLong(_argIndex, now);
    _argIndex = 2;
    // The int limit is widened to a long for binding. Its value is unchanged.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              // Every row returned here has a non-null nextReviewAt no greater than now, so the
              // null branch is never taken in this method.
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every question that has a review time set, soonest first, with no cut-off by time or
  // count. Rows with equal nextReviewAt values come back in no defined order relative to each
  // other.
  @Override
  public Object getMistakes(final Continuation<? super List<Question>> $completion) {
    final String _sql = "SELECT * FROM question WHERE nextReviewAt IS NOT NULL ORDER BY nextReviewAt ASC";
    // No arguments. Unlike getDueForReview, future review times are included as well.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              // The WHERE clause guarantees a value here. The isNull check only matters for rows
              // from the other queries that share this conversion.
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Matches questions whose stemLatex or stemRaw contains the keyword anywhere. For example,
  // keyword "sin" matches a stem "\sin x = 0" as well as one containing "using". Results come back
  // in no defined order.
  @Override
  public Object search(final String keyword, final Continuation<? super List<Question>> $completion) {
    // The SQL concatenates '%' on both sides of the bound value to form a contains pattern.
    // SQLite's LIKE ignores case only for ASCII letters, and any % or _ inside the keyword still
    // acts as a wildcard.
    final String _sql = "SELECT * FROM question WHERE stemLatex LIKE '%' || ? || '%' OR stemRaw LIKE '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The same keyword is bound twice because each LIKE has its own placeholder, at positions 1
    // and 2.
    _statement.bindString(_argIndex, keyword);
    _argIndex = 2;
    // Both placeholders must be filled. The statement was acquired for two arguments, matching the
    // two question marks.
    _statement.bindString(_argIndex, keyword);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStemLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "stemLatex");
          final int _cursorIndexOfStemRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "stemRaw");
          final int _cursorIndexOfStemImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "stemImagePath");
          final int _cursorIndexOfAnswerLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "answerLatex");
          final int _cursorIndexOfSolutionLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "solutionLatex");
          final int _cursorIndexOfStandardLatex = CursorUtil.getColumnIndexOrThrow(_cursor, "standardLatex");
          final int _cursorIndexOfHint1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint1");
          final int _cursorIndexOfHint2 = CursorUtil.getColumnIndexOrThrow(_cursor, "hint2");
          final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterId");
          final int _cursorIndexOfKnowledgePointId = CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgePointId");
          final int _cursorIndexOfTopics = CursorUtil.getColumnIndexOrThrow(_cursor, "topics");
          final int _cursorIndexOfQuestionType = CursorUtil.getColumnIndexOrThrow(_cursor, "questionType");
          final int _cursorIndexOfDifficulty = CursorUtil.getColumnIndexOrThrow(_cursor, "difficulty");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfAiGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "aiGenerated");
          final int _cursorIndexOfVerifyStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "verifyStatus");
          final int _cursorIndexOfMastered = CursorUtil.getColumnIndexOrThrow(_cursor, "mastered");
          final int _cursorIndexOfReviewStage = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewStage");
          final int _cursorIndexOfNextReviewAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextReviewAt");
          final int _cursorIndexOfFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "flagged");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Question _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpStemLatex;
            _tmpStemLatex = _cursor.getString(_cursorIndexOfStemLatex);
            final String _tmpStemRaw;
            _tmpStemRaw = _cursor.getString(_cursorIndexOfStemRaw);
            final String _tmpStemImagePath;
            if (_cursor.isNull(_cursorIndexOfStemImagePath)) {
              _tmpStemImagePath = null;
            } else {
              _tmpStemImagePath = _cursor.getString(_cursorIndexOfStemImagePath);
            }
            final String _tmpAnswerLatex;
            _tmpAnswerLatex = _cursor.getString(_cursorIndexOfAnswerLatex);
            final String _tmpSolutionLatex;
            _tmpSolutionLatex = _cursor.getString(_cursorIndexOfSolutionLatex);
            final String _tmpStandardLatex;
            _tmpStandardLatex = _cursor.getString(_cursorIndexOfStandardLatex);
            final String _tmpHint1;
            _tmpHint1 = _cursor.getString(_cursorIndexOfHint1);
            final String _tmpHint2;
            _tmpHint2 = _cursor.getString(_cursorIndexOfHint2);
            final Long _tmpChapterId;
            if (_cursor.isNull(_cursorIndexOfChapterId)) {
              _tmpChapterId = null;
            } else {
              _tmpChapterId = _cursor.getLong(_cursorIndexOfChapterId);
            }
            final Long _tmpKnowledgePointId;
            if (_cursor.isNull(_cursorIndexOfKnowledgePointId)) {
              _tmpKnowledgePointId = null;
            } else {
              _tmpKnowledgePointId = _cursor.getLong(_cursorIndexOfKnowledgePointId);
            }
            final String _tmpTopics;
            _tmpTopics = _cursor.getString(_cursorIndexOfTopics);
            final QuestionType _tmpQuestionType;
            _tmpQuestionType = __QuestionType_stringToEnum(_cursor.getString(_cursorIndexOfQuestionType));
            final int _tmpDifficulty;
            _tmpDifficulty = _cursor.getInt(_cursorIndexOfDifficulty);
            final QuestionSource _tmpSource;
            _tmpSource = __QuestionSource_stringToEnum(_cursor.getString(_cursorIndexOfSource));
            final boolean _tmpAiGenerated;
            _tmpAiGenerated = _cursor.getInt(_cursorIndexOfAiGenerated) != 0;
            final String _tmpVerifyStatus;
            _tmpVerifyStatus = _cursor.getString(_cursorIndexOfVerifyStatus);
            final boolean _tmpMastered;
            _tmpMastered = _cursor.getInt(_cursorIndexOfMastered) != 0;
            final int _tmpReviewStage;
            _tmpReviewStage = _cursor.getInt(_cursorIndexOfReviewStage);
            final Long _tmpNextReviewAt;
            if (_cursor.isNull(_cursorIndexOfNextReviewAt)) {
              _tmpNextReviewAt = null;
            } else {
              _tmpNextReviewAt = _cursor.getLong(_cursorIndexOfNextReviewAt);
            }
            final boolean _tmpFlagged;
            _tmpFlagged = _cursor.getInt(_cursorIndexOfFlagged) != 0;
            final Long _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // A row matching in both stem columns is still returned once, since a single row
            // satisfies the OR condition once.
            _item = new Question(_tmpId,_tmpStemLatex,_tmpStemRaw,_tmpStemImagePath,_tmpAnswerLatex,_tmpSolutionLatex,_tmpStandardLatex,_tmpHint1,_tmpHint2,_tmpChapterId,_tmpKnowledgePointId,_tmpTopics,_tmpQuestionType,_tmpDifficulty,_tmpSource,_tmpAiGenerated,_tmpVerifyStatus,_tmpMastered,_tmpReviewStage,_tmpNextReviewAt,_tmpFlagged,_tmpFolderId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resolves to the number of rows in the question table. An empty table gives 0.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM question";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so this branch is the normal path. The value comes
          // from column 0 because the result has no named columns to look up.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Fallback if the cursor were empty: the result is 0 rather than null.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Deletes every row whose id is in ids within one transaction. Ids with no row are ignored and
  // duplicates do no harm. For example, ids [3, 7, 9] build DELETE FROM question WHERE id IN
  // (?,?,?) and bind 3, 7 and 9 at positions 1 to 3.
  @Override
  public Object deleteByIds(final List<Long> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM question WHERE id IN (");
        // One placeholder is appended per element, so the SQL text changes with the list size.
        // That is why this statement is built and compiled on every call instead of being cached
        // like the shared statements.
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // compileStatement runs before the transaction. A very long list can exceed SQLite's limit
        // on bound parameters and fail here, before anything is deleted.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Each Long is unboxed into a long, so a null element throws NullPointerException during
        // binding, before the transaction begins and before any row is deleted.
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        // The transaction opens only after all ids are bound, so a binding failure never leaves an
        // open transaction behind.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Reports that this DAO depends on no TypeConverter classes. The enum and boolean conversions
  // are all done inline by the private methods and bind code in this class.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Maps each QuestionType constant to the exact text stored in the questionType column. A null
  // argument makes the switch throw NullPointerException, and the default branch throws for a
  // constant that has no case here.
  private String __QuestionType_enumToString(final QuestionType _value) {
    switch (_value) {
      case CHOICE: return "CHOICE";
      case BLANK: return "BLANK";
      case CALC: return "CALC";
      case PROOF: return "PROOF";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Writes QuestionSource as its constant name. These names are the strings that getBySource
  // callers must pass to find rows.
  private String __QuestionSource_enumToString(final QuestionSource _value) {
    switch (_value) {
      case IMPORT: return "IMPORT";
      case AI: return "AI";
      case MANUAL: return "MANUAL";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Inverse of __QuestionType_enumToString, matching case-sensitively. A stored NULL reaches the
  // switch as null and throws NullPointerException, and any other unlisted text throws
  // IllegalArgumentException, which fails the whole read that met the row.
  private QuestionType __QuestionType_stringToEnum(final String _value) {
    switch (_value) {
      case "CHOICE": return QuestionType.CHOICE;
      case "BLANK": return QuestionType.BLANK;
      case "CALC": return QuestionType.CALC;
      case "PROOF": return QuestionType.PROOF;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Reads the source column back into the enum. Case order differs from the writer but each name
  // maps to the same constant, and unknown or NULL text fails the read as in the type converter
  // above.
  private QuestionSource __QuestionSource_stringToEnum(final String _value) {
    switch (_value) {
      case "IMPORT": return QuestionSource.IMPORT;
      case "MANUAL": return QuestionSource.MANUAL;
      case "AI": return QuestionSource.AI;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
