/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor. The served SQLCipher aar binds to
 * native code built for Android only, which a JVM can't load, so stubs/ holds this replacement
 * over Android's own cursor (see database/SQLiteDatabase.java).
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
