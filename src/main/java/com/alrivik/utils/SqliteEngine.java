package com.alrivik.utils;

public interface SqliteEngine {
    /** Opens (creating if needed) the database at the given path. */
    SqliteConnection openOrCreate(String absolutePath);

    /** Opens an in-memory database. */
    SqliteConnection openInMemory();
}
