/*
 * Stand-in for the requery SQLite support library's SQLiteDatabase, which no registry here serves.
 * Like that library it brings its own SQLite with FTS5: it hands on to sqlite-jdbc, with only the
 * members the app calls. rawQuery binds each argument by its type (integer, real, text, blob or
 * null) and returns the rows as an android Cursor; a statement that yields no rows gives an empty
 * one. SQL errors surface as android.database.SQLException, as the requery class throws them.
 */
package io.requery.android.database.sqlite;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.sqlite.SQLiteConfig;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = 1;

    private final Connection connection;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** factory is accepted for the caller's sake; rows always come back as a MatrixCursor. */
    public static SQLiteDatabase openDatabase(String path, Object factory, int flags) {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly((flags & OPEN_READONLY) != 0);
        try {
            return new SQLiteDatabase(config.createConnection("jdbc:sqlite:" + path));
        } catch (java.sql.SQLException e) {
            throw new SQLException("open failed: " + path, e);
        }
    }

    public Cursor rawQuery(String sql, Object[] args) {
        synchronized (connection) {
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                if (args != null)
                    for (int i = 0; i < args.length; i++) {
                        Object a = args[i];
                        if (a instanceof Double || a instanceof Float) st.setDouble(i + 1, ((Number) a).doubleValue());
                        else if (a instanceof Number) st.setLong(i + 1, ((Number) a).longValue());
                        else if (a instanceof byte[]) st.setBytes(i + 1, (byte[]) a);
                        else if (a == null) st.setNull(i + 1, java.sql.Types.NULL);
                        else st.setString(i + 1, a.toString());
                    }
                if (!st.execute()) return new MatrixCursor(new String[0]);
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    String[] columns = new String[meta.getColumnCount()];
                    for (int i = 0; i < columns.length; i++) columns[i] = meta.getColumnLabel(i + 1);
                    MatrixCursor cursor = new MatrixCursor(columns);
                    while (rs.next()) {
                        Object[] row = new Object[columns.length];
                        for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
                        cursor.addRow(row);
                    }
                    return cursor;
                }
            } catch (java.sql.SQLException e) {
                throw new SQLException(e.getMessage(), e);
            }
        }
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (java.sql.SQLException e) {
            return false;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
