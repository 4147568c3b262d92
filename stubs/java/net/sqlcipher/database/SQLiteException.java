/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException. The served
 * SQLCipher aar binds to native code built for Android only, which a JVM can't load.
 * SQLiteDatabase and SQLiteOpenHelper here raise it for every error of Android's sqlite.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(android.database.SQLException cause) {
        super(cause.getMessage(), cause);
    }
}
