/*
 * Generic one-method callback that receives a single result of type T.
 */
package com.privirix.qcsdk.misc;

public interface AsyncCallback<T> {
	public void execute(T result);
}
