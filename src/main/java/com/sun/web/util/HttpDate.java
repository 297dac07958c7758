/*
 * Formats a millisecond time as an HTTP date in GMT and parses that same form back into
 * milliseconds.
 */
package com.sun.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDate {

    private long time;

    public HttpDate(long time) {
	this.time = time;
    }

    private static SimpleDateFormat format() {
	// A new formatter is built per call because SimpleDateFormat is not thread-safe; Locale.US
	// fixes the English day and month names.
	SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	f.setTimeZone(TimeZone.getTimeZone("GMT"));
	return f;
    }

    public static long parse(String s) {
	try {
	    return format().parse(s).getTime();
	} catch (ParseException pe) {
	    // A parse failure becomes an unchecked IllegalArgumentException carrying the input.
	    throw new IllegalArgumentException(s);
	}
    }

    public String toString() {
	return format().format(new Date(time));
    }
}
