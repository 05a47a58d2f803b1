/*
 * Supplies a DateTime helper whose daylight-saving check passes straight through to the given
 * TimeZone; each call makes a new stateless helper.
 */
package com.jalnetec.pal.android.utils;

import com.jalnetec.pal.utils.Platform;

import java.util.Date;
import java.util.TimeZone;

public class AndroidPlatform implements Platform {
	
	private static class AndroidDateTime implements DateTime {
		public boolean inDaylightTime( TimeZone timeZone, Date date ) {
			return timeZone.inDaylightTime( date );
		}
	}

	public DateTime getDateTime() {
		return new AndroidDateTime();
	}
}
