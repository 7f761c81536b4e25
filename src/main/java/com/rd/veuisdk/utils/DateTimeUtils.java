/*
 * Turns a millisecond count into a clock string built from whole seconds, with an optional hours
 * field and an optional tenths digit.
 */
package com.rd.veuisdk.utils;

import java.util.Locale;

public class DateTimeUtils {

    /**
     * Formats a time in ms as "mm:ss", e.g. 62500 gives "01:02.5".
     *
     * @param hideZeroHour true: the hours field only when there is an hour; false: always "h:"
     * @param showTenths   true: tenths of a second after a dot
     */
    public static String stringForMillisecondTime(long ms, boolean hideZeroHour, boolean showTenths) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        // Example: 62500 ms gives 62 s, so 0 hours, 1 minute and 2 seconds. With hideZeroHour true
        // there is no hours prefix and the result is "01:02.5", since (62500 % 1000) / 100 = 5.
        // With it false the result is "0:01:02.5". Hours are neither padded nor wrapped.
        if (hours > 0 || !hideZeroHour) {
            sb.append(hours).append(':');
        }
        sb.append(String.format(Locale.US, "%02d:%02d", minutes, seconds));
        if (showTenths) {
            sb.append('.').append((ms % 1000) / 100);
        }
        return sb.toString();
    }
}
