/*
 * Wraps android.util.Log behind the compile-time flag LOG; while the flag is false, every method
 * does nothing and the app writes no debug output.
 */
package com.raltenia.lib;

public class Log {
	/**
	 * Set this to true to forward each call to the matching android.util.Log method.
	 */
	final static boolean LOG = false;

	public static void i(String tag, String string) {
		if (LOG) android.util.Log.i(tag, string);
	}

	public static void e(String tag, String string) {
		if (LOG) android.util.Log.e(tag, string);
	}

	public static void e(String tag, String string, Exception e) {
		if (LOG) android.util.Log.e(tag, string, e);
	}

	public static void d(String tag, String string) {
		if (LOG) android.util.Log.d(tag, string);
	}

	public static void v(String tag, String string) {
		if (LOG) android.util.Log.v(tag, string);
	}

	public static void w(String tag, String string) {
		if (LOG) android.util.Log.w(tag, string);
	}
}
