/*
 * Writes log messages at info level under the "lockscreen" tag, split into pieces of at most 130
 * characters. Messages with a severity above the threshold are dropped.
 */
package com.melvinor.locks4i;

import android.util.Log;

public class Logger {
	public static final String TAG = "lockscreen";
	/**
	 * Threshold for severity; the one-argument overloads pass 0, so their messages always pass.
	 */
	private static final int SEVERITY = 5;//VERBOSE = 2; DEBUG = 3; INFO = 4; WARN = 5;
	public static final boolean DEBUG = true;
	public static void l(String tag, int severity, String logMsg) {
		if (severity <= SEVERITY && logMsg != null) {
			int start = 0;
			while(start < logMsg.length()) {
				// Example: a 300-character message is logged as pieces 0–130, 130–260 and 260–300.
				int end = start + 130;
				if (end >= logMsg.length()) {
					end = logMsg.length();
				}
				String currTag = TAG;
				if (tag != null) {
					currTag += "-" + tag;
				}
				Log.i(currTag, logMsg.substring(start, end));
				start = end;
			}
		}
	}
	public static void l(int severity, String logMsg) {
		l(null, severity, logMsg);
	}
	public static void l(String logMsg) {
		l(0, logMsg);
	}

	/**
	 * Logs the exception text, then each stack frame as its own line.
	 */
	public static void l(Exception e) {
		l(e.toString());
		StackTraceElement[] arr = e.getStackTrace();
		if (arr != null) {
			for (StackTraceElement i :arr) {
				if (i != null) {
					l(i.toString());
				}
			}
		}
	}
}
