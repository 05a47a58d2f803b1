/*
 * Writes messages and stack traces to the Android log at info level under the tag "JCC", repeating
 * the write when a single call does not write everything.
 */
package com.jalnetec.pal.android.utils;

import android.util.Log;

import com.jalnetec.pal.utils.LoggerUtility;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AndroidLoggerUtility implements LoggerUtility {

	private static final String TAG = "JCC";

	public void log(String msg) {
		print(msg);
	}
	
	/**
	 * A null throwable logs just a newline, because its trace string is empty.
	 */
	public void log(Throwable tr){
		StringBuffer sb = new StringBuffer();
		sb.append( '\n' ).append( getStackTraceString( tr ) );
		print(sb.toString());
	}

	public void log( String msg, Throwable tr ) {
		StringBuffer sb = new StringBuffer( msg );
		sb.append( '\n' ).append( getStackTraceString( tr ) );
		print(sb.toString());
	}

	public void destroy() {
		//no cached object in this implementation, no need to destroy
	}
	
	private String getStackTraceString( Throwable tr ) {
		if( tr == null ) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		return sw.toString();
	}
	
	private void print(String msg) {
		if (msg == null) {
			return;
		}
		int printed = 0;
		String string = msg;
		
		// Log.println reports how much it wrote; while that count is positive but short of the
		// string, the next pass logs the rest. For example, a report of 4000 for a 5000-character
		// string starts the next pass at index 4000.
		do {
			string = string.substring(printed);
			printed = Log.println(Log.INFO, TAG, string);
		}while(printed > 0 && printed < string.length());
	}
}
