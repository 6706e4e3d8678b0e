package com.dordanor.Utilities;

import java.util.Date;

/**
 * Time as the iOS version of the app keeps it (NSDate's reference date): seconds since
 * 2001-01-01 00:00:00 UTC. Stored and server-side timestamps use this scale, so both versions read
 * each other's values.
 */
public class iOSTime {
    /** Milliseconds from the Unix epoch (1970) to the iOS reference date (2001-01-01 UTC). */
    private static final long REFERENCE_DATE_MS = 978307200000L;

    private iOSTime() {
    }

    /** Now, in whole seconds since the reference date. */
    public static long getTimestamp() {
        // Integer division drops the fraction, so 1500 ms past the reference date gives 1.
        return (System.currentTimeMillis() - REFERENCE_DATE_MS) / 1000L;
    }

    /** Now, in seconds (with fraction) since the reference date. */
    public static double getTimestampDouble() {
        return (System.currentTimeMillis() - REFERENCE_DATE_MS) / 1000.0;
    }

    /** The date of a timestamp given in seconds since the reference date. */
    public static Date dateFromDouble(double seconds) {
        // Rounded to the nearest millisecond, so 0.0004 s past the reference date gives the
        // reference date itself.
        return new Date(REFERENCE_DATE_MS + Math.round(seconds * 1000.0));
    }
}
