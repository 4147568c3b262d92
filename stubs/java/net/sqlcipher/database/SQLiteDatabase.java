/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. The served
 * SQLCipher aar binds to native code built for Android only, which a JVM can't load, so this
 * hands every call on to Android's own android.database.sqlite (run here by Robolectric): rows
 * are really stored and queried, but the file is not encrypted (see SQLiteOpenHelper).
 * Errors of Android's sqlite surface as SQLiteException, a net.sqlcipher.SQLException.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** Nothing to load: Android's sqlite is already there. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public void execSQL(String sql, Object[] args) {
        try {
            mDb.execSQL(sql, args);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e);
        }
    }

    /** Binds each argument by its type (null, whole number, real, blob, else text). */
    public Cursor rawQuery(String sql, final Object[] args) {
        try {
            Cursor cursor = (Cursor) mDb.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
                @Override
                public android.database.Cursor newCursor(android.database.sqlite.SQLiteDatabase db,
                        SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                    for (int i = 0; args != null && i < args.length; ++i) {
                        Object arg = args[i];
                        if (arg == null) query.bindNull(i + 1);
                        else if (arg instanceof Double || arg instanceof Float) query.bindDouble(i + 1, ((Number) arg).doubleValue());
                        else if (arg instanceof Number) query.bindLong(i + 1, ((Number) arg).longValue());
                        else if (arg instanceof byte[]) query.bindBlob(i + 1, (byte[]) arg);
                        else query.bindString(i + 1, arg.toString());
                    }
                    return new CipherCursor(driver, editTable, query);
                }
            }, sql, null, null);
            // Runs the query now, so that its errors come out here.
            cursor.getCount();
            return cursor;
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        mDb.close();
    }

    private static class CipherCursor extends SQLiteCursor implements Cursor {
        CipherCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(driver, editTable, query);
        }
    }
}
