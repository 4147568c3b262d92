/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper. The served
 * SQLCipher aar binds to native code built for Android only, which a JVM can't load, so this
 * opens the database with Android's own SQLiteOpenHelper (run here by Robolectric), which
 * creates and upgrades it through onCreate/onUpgrade as usual.
 * The password given to getWritableDatabase(byte[]) can't be applied: Android's sqlite has no
 * encryption, so the file is stored in plain form.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** password is not applied (see the top of this file). */
    public SQLiteDatabase getWritableDatabase(byte[] password) {
        try {
            return new SQLiteDatabase(mHelper.getWritableDatabase());
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e);
        }
    }
}
