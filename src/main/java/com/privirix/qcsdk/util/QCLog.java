/*
 * Wraps android.util.Log so that debug, info, warning and error messages print only after
 * enableLog has been called. Logging is off by default, and nothing here turns it off again.
 */
package com.privirix.qcsdk.util;

import android.util.Log;

public class QCLog 
{
	private static boolean logEnabled = false;
	
	public static void enableLog()
	{
		logEnabled = true;
	}
	
	public static void d(String tag, String msg)
	{
		if(logEnabled)
		{
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg)
	{
		if(logEnabled)
		{
			Log.i(tag, msg);
		}
	}
	
	public static void w(String tag, String msg)
	{
		if(logEnabled)
		{
			Log.w(tag, msg);
		}
	}
	
	public static void e(String tag, String msg)
	{
		if(logEnabled)
		{
			Log.e(tag, msg);
		}
	}
}
