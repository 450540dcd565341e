/*
 * Gives the current time as text in a caller's format or as epoch milliseconds, and parses local
 * date-time text back into epoch milliseconds.
 */
package com.ixlatix.locksdk.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String getCurTimeString(SimpleDateFormat format) {
        return format.format(new Date());
    }

    public static long getCurTimeMills() {
        return System.currentTimeMillis();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss"; -1 when the text can't be parsed.
     */
    public static long string2Milliseconds(String time) {
        try {
            // A new formatter is made on each call, and it reads the text in the default time
            // zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
