package com.alrivik.utils;

import android.database.Cursor;

/** One open database connection, as a {@link SqliteEngine} hands it out. */
public interface SqliteConnection {
    void execSQL(String sql);

    void execSQL(String sql, Object[] bindArgs);

    /** Runs an INSERT/UPDATE/DELETE/REPLACE and returns the number of rows it changed. */
    int executeUpdateDelete(String sql, Object[] args);

    Cursor rawQuery(String sql, Object[] args);

    boolean enableWriteAheadLogging();

    boolean isOpen();

    boolean inTransaction();

    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    void close();
}
