/*
 * Static helpers that return epoch milliseconds for the current instant and for the start of
 * today.
 */
package velverix.activitysdk;

import java.util.Calendar;

public class helperwrapper {

    /** Epoch times in milliseconds. */
    public static class helpers {

        public static long getCurrentTimestamp_Epoch() {
            return System.currentTimeMillis();
        }

        /** Today's date at local midnight. */
        public static long getCurrentDateEpoch() {
            Calendar date = Calendar.getInstance();
            // Calendar works in the device's default time zone, so the result is local midnight,
            // not UTC midnight.
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            return date.getTimeInMillis();
        }
    }
}
