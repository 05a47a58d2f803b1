package com.jalnetec.pal.utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Platform facts.
 */
public interface Platform {
    /**
     * Date and time rules.
     */
    interface DateTime {
        boolean inDaylightTime(TimeZone timeZone, Date date);
    }

    DateTime getDateTime();
}
