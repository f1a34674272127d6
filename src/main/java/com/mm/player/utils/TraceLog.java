/*
 * Logs a message at debug, warning, info or error level, tagged with the caller's source file,
 * method name and line number, read from a new Throwable's stack trace.
 */
package com.mm.player.utils;

import android.util.Log;

public class TraceLog {
	public static void debug(String message){
		// Element 0 is this method itself, so element 1 is the code that called TraceLog.
		StackTraceElement stack  = new Throwable().getStackTrace()[1];
		String tag = stack.getFileName()+" in "+stack.getMethodName()+" at line: "+stack.getLineNumber();
		Log.d(tag, message);
	}
	
	public static void warning(String message){
		StackTraceElement stack  = new Throwable().getStackTrace()[1];
		String tag = stack.getFileName()+" in "+stack.getMethodName()+" at line: "+stack.getLineNumber();
		Log.w(tag, message);
	}
	
	public static void info(String message){
		StackTraceElement stack  = new Throwable().getStackTrace()[1];
		String tag = stack.getFileName()+" in "+stack.getMethodName()+" at line: "+stack.getLineNumber();
		Log.i(tag, message);
	}
	
	public static void error(String message){
		StackTraceElement stack  = new Throwable().getStackTrace()[1];
		String tag = stack.getFileName()+" in "+stack.getMethodName()+" at line: "+stack.getLineNumber();
		Log.e(tag, message);
	}
}
