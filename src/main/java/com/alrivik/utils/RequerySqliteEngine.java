/*
 * Adapts the io.requery SQLite library to the SqliteEngine and SqliteConnection interfaces. The
 * engine opens a file-backed or in-memory database and wraps it in a connection whose methods
 * forward straight to that database. The only added logic is executeUpdateDelete, which compiles
 * the SQL, binds each argument by its Java type and returns the number of affected rows.
 */
package com.alrivik.utils;

import android.database.Cursor;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;

/** Adapter for the io.requery library. */
final class RequerySqliteEngine implements SqliteEngine {

    @Override
    public SqliteConnection openOrCreate(String path) {
        // A null cursor factory selects the library's default cursors, and the database file is
        // created if it is missing.
        return new RequeryConnection(SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    @Override
    public SqliteConnection openInMemory() {
        // This database lives only in memory and is gone once it is closed.
        return new RequeryConnection(SQLiteDatabase.create(null));
    }

    private static final class RequeryConnection implements SqliteConnection {
        private final SQLiteDatabase db;

        RequeryConnection(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public void execSQL(String sql) {
            db.execSQL(sql);
        }

        @Override
        public void execSQL(String sql, Object[] bindArgs) {
            db.execSQL(sql, bindArgs);
        }

        @Override
        public int executeUpdateDelete(String sql, Object[] args) {
            // Bind each argument on a compiled statement so the affected row count can be returned.
            SQLiteStatement stmt = db.compileStatement(sql);
            try {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        // SQLite parameters are 1-based, so args[0] binds to ?1.
                        bindOne(stmt, i + 1, args[i]);
                    }
                }
                return stmt.executeUpdateDelete();
            } finally {
                // Closing in finally releases the compiled statement even when binding or
                // execution throws.
                stmt.close();
            }
        }

        private static void bindOne(SQLiteStatement stmt, int index, Object value) {
            if (value == null) {
                stmt.bindNull(index);
            } else if (value instanceof byte[]) {
                stmt.bindBlob(index, (byte[]) value);
            } else if (value instanceof Float || value instanceof Double) {
                stmt.bindDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                stmt.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                stmt.bindLong(index, ((Boolean) value) ? 1 : 0);
            } else {
                stmt.bindString(index, value.toString());
            }
        }

        @Override
        public Cursor rawQuery(String sql, Object[] args) {
            return db.rawQuery(sql, args);
        }

        @Override
        public boolean enableWriteAheadLogging() {
            return db.enableWriteAheadLogging();
        }

        @Override
        public boolean isOpen() {
            return db.isOpen();
        }

        @Override
        public boolean inTransaction() {
            return db.inTransaction();
        }

        @Override
        public void beginTransaction() {
            db.beginTransaction();
        }

        @Override
        public void setTransactionSuccessful() {
            db.setTransactionSuccessful();
        }

        @Override
        public void endTransaction() {
            db.endTransaction();
        }

        @Override
        public void close() {
            db.close();
        }
    }
}
