package com.ixrenix.jiyansdk.utils;

/**
 * Result of an SDK call, delivered on the main thread: data with a null exception on success,
 * otherwise the exception.
 */
public interface CompletionCallback {
    <T> void handler(T data, JiYanException exception);
}
