/*
 * Checks GetTimeAgo.getTimeAgo against the current clock: each elapsed span maps to its phrase, a
 * time in seconds is read as well as one in milliseconds, and a future time or zero gives null.
 */
package app.web.techxee.talkmour;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

public class RulesTest extends TestSupport {

    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private static String ago(long millisAgo) {
        Context context = RuntimeEnvironment.getApplication();
        return GetTimeAgo.getTimeAgo(System.currentTimeMillis() - millisAgo, context);
    }

    @Test
    public void timeAgoNamesEachRange() {
        assertEquals("just now", ago(30_000));
        assertEquals("a minute ago", ago(90_000));
        // 49 minutes 30 seconds shows as 49, so part minutes are dropped.
        assertEquals("49 minutes ago", ago(49 * MINUTE + 30_000));
        assertEquals("an hour ago", ago(80 * MINUTE));
        assertEquals("23 hours ago", ago(23 * HOUR + 30 * MINUTE));
        assertEquals("yesterday", ago(30 * HOUR));
        assertEquals("2 days ago", ago(71 * HOUR));
        Context context = RuntimeEnvironment.getApplication();
        // Dividing by 1000 passes seconds, and the result still reads "3 days ago".
        assertEquals("3 days ago", GetTimeAgo.getTimeAgo((System.currentTimeMillis() - 3 * DAY - HOUR) / 1000, context));
        assertNull(GetTimeAgo.getTimeAgo(System.currentTimeMillis() + DAY, context));
        assertNull(GetTimeAgo.getTimeAgo(0, context));
    }
}
