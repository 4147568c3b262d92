/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException, the error the callers catch
 * around SQL. The served SQLCipher aar binds to native code built for Android only, which a JVM
 * can't load. Unchecked, and unrelated to IllegalStateException (callers catch both apart).
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
