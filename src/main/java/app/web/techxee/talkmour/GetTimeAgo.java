/*
 * Turns a timestamp into a short English phrase relative to now, such as "5 minutes ago" or
 * "yesterday". Values below 10^12 are taken as seconds and scaled to milliseconds. Future or
 * non-positive times give null, and any other elapsed time falls into fixed bands from "just now"
 * up to whole days.
 */
package app.web.techxee.talkmour;

import android.app.Application;
import android.content.Context;

public class GetTimeAgo extends Application {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;


    public static String getTimeAgo(long time, Context ctx) {
        // Example: 1,700,000,000 is below the threshold and becomes 1,700,000,000,000 ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }

        // TODO: localize
        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Whole minutes, rounded down: 125,000 ms gives "2 minutes ago". From 50 to 89
            // minutes, every value reads "an hour ago".
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            // Hours rounded down, so 150 minutes gives "2 hours ago".
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            // Whole days rounded down, so 3.5 days gives "3 days ago".
            return diff / DAY_MILLIS + " days ago";
        }
    }
}
