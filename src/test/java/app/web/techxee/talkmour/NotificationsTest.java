/*
 * Tests for the notifications tab of MainActivity (tab index 2). Notifications are seeded under
 * users/me/notifications with back-dated creation times. The tests check newest-first order,
 * plain-text rows with relative times, the badge reset, refresh and paging without duplicates,
 * unread colouring on recycled rows, the empty view, and what opening each row starts. The main
 * field keeps the activity so that started() and the fragment lookups can use it after setup.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Notification;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

public class NotificationsTest extends TestSupport {

    private MainActivity main;

    /**
     * Writes a Notification with the given type and text, passing id in both id slots and false as
     * the last argument. It then sets its creation time to now minus minutesAgo. Multiplying by
     * 60000L keeps the arithmetic in long: 300 minutes gives 18,000,000 ms.
     */
    private static void notification(String key, String type, String text, String id, int minutesAgo) {
        put("users/me/notifications/" + key, new Notification(type, text, id, id, false));
        put("users/me/notifications/" + key + "/timestampCreated/timestamp",
                System.currentTimeMillis() - minutesAgo * 60000L);
    }

    /** Keys in key order are ann, t1, t2; newest first they are t1 (comment), t2 (like), ann (follow). */
    private RecyclerView openNotifications() {
        // The badge starts at 4, so clearing it to 0 is visible.
        put("badges/me/notifications", 4);
        notification("t1", "comment", "<b>Bob</b> commented on your topic", "k7", 5);
        notification("ann", "follow", "<b>Ann</b> started following you", "ann", 300);
        notification("t2", "like", "<b>Cy</b> liked your topic", "cy", 30);
        return openTab().notificationsRv;
    }

    /**
     * Selects tab 2, idles, then lays the list out so view holders exist for the bound positions.
     */
    private NotificationsFragment openTab() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        main = open(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.navigationTabs)).getTabAt(2).select();
        idle();
        NotificationsFragment fragment = (NotificationsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.mainContainer);
        layout(fragment.notificationsRv);
        return fragment;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, so this
     * only works on rows that are laid out.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void notificationsShowNewestFirstAsTextAndClearTheBadge() {
        RecyclerView list = openNotifications();
        assertEquals(3, list.getAdapter().getItemCount());
        // Bold tags are removed from the shown text. Times of 5, 30 and 300 minutes read as "5
        // minutes ago", "30 minutes ago" and "5 hours ago".
        assertEquals(List.of("Bob commented on your topic", "5 minutes ago"), texts(row(list, 0)));
        assertEquals(List.of("Cy liked your topic", "30 minutes ago"), texts(row(list, 1)));
        assertEquals(List.of("Ann started following you", "5 hours ago"), texts(row(list, 2)));
        assertEquals(0L, read("badges/me/notifications"));
    }

    @Test
    public void afterARefreshANewNotificationShowsOnce() {
        RecyclerView list = openNotifications();
        pullToRefresh(list);
        assertEquals(3, list.getAdapter().getItemCount());
        notification("t3", "like", "<b>Di</b> liked your topic", "di", 1);
        // After a refresh, adding t3 must add exactly one row: 3 + 1 = 4, with no duplicates.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void seenNotificationsScrolledIntoRecycledRowsLoseTheUnreadColour() {
        signInAs("me");
        for (int i = 0; i < 12; i++) {
            // n0 to n11 are created 0 to 11 minutes ago. Only n0 to n3 are unseen, and as the
            // newest they fill the first rows.
            notification("n" + i, "like", "n" + i, "cy", i);
            put("users/me/notifications/n" + i + "/seen", i >= 4);
        }
        main = open(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.navigationTabs)).getTabAt(2).select();
        idle();
        RecyclerView list = ((NotificationsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.mainContainer)).notificationsRv;
        scrollToEnd(list);
        assertTrue(texts(list).contains("n10"));
        for (int i = 0; i < list.getChildCount(); i++) {
            // After scrolling to the end, the visible rows show seen items. Any row that once
            // showed an unseen item must have lost its background.
            assertNull(list.getChildAt(i).getBackground());
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderNotificationsOnce() {
        // With the three notifications added by openNotifications, there are 24 in total. Newest
        // first they are t1, t2, a00 to a20 (100 to 120 minutes ago), then ann (300 minutes).
        // Indexes 19 to 23 are therefore a17, a18, a19, a20, ann, and a size of exactly 24 shows
        // the older page loaded only once.
        for (int i = 0; i < 21; i++) {
            notification(String.format("a%02d", i), "like", "<b>Cy</b> liked your topic", "cy", 100 + i);
        }
        RecyclerView list = openNotifications();
        scrollToEnd(list);
        List<String> ids = ((NotificationsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.mainContainer)).notificationsId;
        assertEquals(24, ids.size());
        assertEquals(List.of("a17", "a18", "a19", "a20", "ann"), ids.subList(19, 24));
    }

    @Test
    public void withNoNotificationsTheEmptyViewShowsAndARefreshEnds() {
        NotificationsFragment fragment = openTab();
        assertTrue(texts(fragment.notificationsRv).contains("You have no notifications. Try posting more!"));
        // The spinner is forced on first, so the test shows that a refresh with nothing to load
        // turns it off.
        fragment.notificationSwipeRef.setRefreshing(true);
        pullToRefresh(fragment.notificationsRv);
        assertFalse(fragment.notificationSwipeRef.isRefreshing());
    }

    @Test
    public void openingANotificationMarksItSeenAndOpensItsScreen() {
        RecyclerView list = openNotifications();
        // Opening a row marks it seen and starts its screen. The comment row passes its topic key
        // and the id (k7) as comment_key, the like row passes only the topic key, and the follow
        // row opens ProfileActivity for the id "ann".
        click(row(list, 0));
        assertEquals(true, read("users/me/notifications/t1/seen"));
        Intent comment = started(main);
        assertEquals(TopicDisplay.class.getName(), comment.getComponent().getClassName());
        assertEquals("t1", comment.getStringExtra("topic_key"));
        assertEquals("k7", comment.getStringExtra("comment_key"));

        click(row(list, 1));
        assertEquals(true, read("users/me/notifications/t2/seen"));
        Intent like = started(main);
        assertEquals(TopicDisplay.class.getName(), like.getComponent().getClassName());
        assertEquals("t2", like.getStringExtra("topic_key"));

        click(row(list, 2));
        assertEquals(true, read("users/me/notifications/ann/seen"));
        Intent follow = started(main);
        assertEquals(ProfileActivity.class.getName(), follow.getComponent().getClassName());
        assertEquals("ann", follow.getStringExtra("USER_UID"));
    }
}
