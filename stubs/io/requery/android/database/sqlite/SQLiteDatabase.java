/*
 * Stand-in for the requery SQLite support library's SQLiteDatabase, which no registry here serves.
 * It hands on to android.database.sqlite.SQLiteDatabase, with only the members the app calls, and
 * binds each query argument by its type (integer, real, text, blob or null).
 */
package io.requery.android.database.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteQuery;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openDatabase(String path,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    public Cursor rawQuery(String sql, Object[] args) {
        return db.rawQueryWithFactory((database, driver, table, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, table, query);
        }, sql, null, null);
    }

    private static void bind(SQLiteQuery query, Object[] args) {
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a == null) query.bindNull(i + 1);
            else if (a instanceof byte[]) query.bindBlob(i + 1, (byte[]) a);
            else if (a instanceof Double || a instanceof Float) query.bindDouble(i + 1, ((Number) a).doubleValue());
            else if (a instanceof Number) query.bindLong(i + 1, ((Number) a).longValue());
            else query.bindString(i + 1, a.toString());
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
