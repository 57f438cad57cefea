/*
 * Robolectric tests of the three topic pages in MainActivity's Topics destination: All, My Feed
 * and Nearby. Topics are written with ids t01, t02, ..., so key order matches posting order, and
 * feed entries go under feed/me. The tests check pages of 20 with one ad, paging when scrolled to
 * the bottom, that pull-to-refresh and later writes add each row once, the empty-state rows, badge
 * clearing and how a wider search radius on Nearby adds topics.
 */
package app.web.techxee.talkmour;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.web.techxee.talkmour.FirebaseData.MyAddress;
import app.web.techxee.talkmour.FirebaseData.Topics;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.material.tabs.TabLayout;
import com.xw.repo.BubbleSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TopicListsTest extends TestSupport {

    @Before
    public void signIn() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        addUser("bob", "Bob", "all", "public");
    }

    static void topic(String id, String text, String uid, boolean secret, boolean offensive) {
        // Counters start at zero and the type is always "text".
        put("topics/" + id, new Topics(text, 0, 0, 0, secret, uid, offensive, "text"));
    }

    /** Topics "topic 1".."topic n" by bob, with ids t01..tnn in posting order. */
    private static void topics(int n) {
        for (int i = 1; i <= n; i++) {
            // %02d keeps ids two digits wide, so t09 sorts before t10 up to 99 topics.
            topic(String.format("t%02d", i), "topic " + i, "bob", false, false);
        }
    }

    /** The list of one page of the Topics destination in MainActivity. */
    static RecyclerView list(MainActivity main, Class<? extends Fragment> page) {
        // The pages are child fragments of the fragment in mainContainer, so the search goes one
        // manager deeper.
        Fragment topics = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        for (Fragment f : topics.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView().findViewById(R.id.topicsRv);
            }
        }
        // Thrown when the page has no fragment yet, for instance Nearby before its tab is chosen.
        throw new AssertionError("No page " + page);
    }

    /** The row at a position, scrolled into view so that the list binds it. */
    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the list is
        // scrolled first.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.topicTextTv)).getText().toString();
    }

    private static boolean isAd(View row) {
        // An ad row needs both the ad view and the "Sponsored" text.
        return row.findViewById(R.id.ad_view) != null && texts(row).contains("Sponsored");
    }

    // A tall screen draws the first page before its ads are handed over.
    @Config(qualifiers = "h4000dp")
    @Test
    public void allTopicsNewestFirstWithAdsAndPaging() {
        topics(25);
        RecyclerView all = list(open(MainActivity.class), AllTopicsFragment.class);
        idle();
        // The first page is the newest 20, with one ad placed after the first half.
        assertEquals(21, all.getAdapter().getItemCount());
        // Positions 0 to 10 hold topics 25 down to 15, eleven topics, so the ad sits at 11 and
        // topic 14 follows at 12.
        assertEquals("topic 25", text(row(all, 0)));
        assertEquals("topic 15", text(row(all, 10)));
        assertTrue(isAd(row(all, 11)));
        assertEquals("topic 14", text(row(all, 12)));

        // Scrolling far past the end reaches the bottom, which loads the next page.
        all.scrollBy(0, 100000);
        idle();
        // 21 rows plus topics 5 to 1 make 26; topics 14 to 7 fill 12 to 19, so topic 6 is at 20.
        assertEquals(26, all.getAdapter().getItemCount());
        assertEquals("topic 6", text(row(all, 20)));
        assertEquals("topic 5", text(row(all, 21)));
        assertEquals("topic 1", text(row(all, 25)));
    }

    @Test
    public void afterARefreshPagingAddsEachTopicAndAdOnce() {
        topics(45);
        RecyclerView all = list(open(MainActivity.class), AllTopicsFragment.class);
        pullToRefresh(all);
        assertEquals(21, all.getAdapter().getItemCount());
        all.scrollBy(0, 100000);
        idle();
        // 20 topics and 19 more (a page repeats its boundary topic), each page with one new ad.
        assertEquals(41, all.getAdapter().getItemCount());
    }

    @Test
    public void afterARefreshAnEarlierOlderPageAddsNothing() {
        topics(45);
        for (int i = 1; i <= 41; i++) {
            // Feed entries for t01 to t41 make the feed long enough for an older page as well.
            put(String.format("feed/me/t%02d", i), true);
        }
        MainActivity main = open(MainActivity.class);
        for (RecyclerView list : List.of(list(main, AllTopicsFragment.class), list(main, FeedTopicsFragment.class))) {
            // Each list loads an older page and then refreshes, so the older page's queries were
            // made before the refresh.
            list.scrollBy(0, 100000);
            idle();
            pullToRefresh(list);
        }
        // A topic and a feed entry of the earlier older pages go, which brings older ones into
        // those pages' queries.
        put("topics/t10", null);
        put("feed/me/t11", null);
        // Both lists stay at 21 rows: a refreshed first page and its ad, with nothing added by the
        // earlier pages.
        assertEquals(21, list(main, AllTopicsFragment.class).getAdapter().getItemCount());
        assertEquals(21, list(main, FeedTopicsFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void afterARefreshANewTopicShowsOnce() {
        topics(22);
        RecyclerView all = list(open(MainActivity.class), AllTopicsFragment.class);
        pullToRefresh(all);
        // Written after the refresh, so the new topic must come in through the live list.
        topic("t23", "topic 23", "bob", false, false);
        idle();
        assertEquals("topic 23", text(row(all, 0)));
        // The new topic is first and topic 22 second, so it was not added twice.
        assertEquals("topic 22", text(row(all, 1)));
    }

    @Test
    public void appUpdateRowReadsTheStoredLink() {
        put("app_info", Map.of("version", 99, "update_text", "Version 2 is out:", "link", "https://app.example/update"));
        // A changelog row shows the update text and stored link even with an empty topic text.
        put("topics/c1", new Topics("", 0, 0, 0, false, "bob", false, "changelog"));
        RecyclerView all = list(open(MainActivity.class), AllTopicsFragment.class);
        idle();
        assertEquals("Version 2 is out: https://app.example/update", text(row(all, 0)));
    }

    @Test
    public void myFeedAfterARefreshPagesAndAddsEachTopicOnce() {
        topics(24);
        for (int i = 1; i <= 23; i++) {
            put(String.format("feed/me/t%02d", i), true);
        }
        RecyclerView feed = list(open(MainActivity.class), FeedTopicsFragment.class);
        pullToRefresh(feed);
        feed.scrollBy(0, 100000);
        idle();
        // 20 topics, their ad, and the 3 older ones.
        assertEquals(24, feed.getAdapter().getItemCount());
        put("feed/me/t24", true);
        idle();
        // A new feed entry adds one row, at the top.
        assertEquals(25, feed.getAdapter().getItemCount());
        assertEquals("topic 24", text(row(feed, 0)));
    }

    @Test
    public void myFeedSkipsAnOlderEntryWhoseTopicIsGone() {
        topics(22);
        put("topics/t02", null);
        for (int i = 1; i <= 22; i++) {
            put(String.format("feed/me/t%02d", i), true);
        }
        RecyclerView feed = list(open(MainActivity.class), FeedTopicsFragment.class);
        feed.scrollBy(0, 100000);
        idle();
        // 20 topics, their ad, and t01 (t03 ends the first page, and t02 is gone).
        assertEquals(22, feed.getAdapter().getItemCount());
    }

    @Config(qualifiers = "h4000dp")
    @Test
    public void myFeedListsFeedTopicsWithAdsAndClearsBadge() {
        topics(22);
        for (int i = 1; i <= 21; i++) {
            put(String.format("feed/me/t%02d", i), true);
        }
        // Opening My Feed sets this badge back to 0, stored as a Long.
        put("badges/me/favorites", 4);
        MainActivity main = open(MainActivity.class);
        RecyclerView feed = list(main, FeedTopicsFragment.class);
        idle();
        assertEquals(0L, read("badges/me/favorites"));
        // Topics 21 down to 2 fill the first page, with the ad at 11.
        assertEquals(21, feed.getAdapter().getItemCount());
        assertEquals("topic 21", text(row(feed, 0)));
        assertTrue(isAd(row(feed, 11)));
        View afterAd = row(feed, 12);
        assertEquals("topic 10", text(afterAd));
        assertEquals("topic 2", text(row(feed, 20)));
        // The ad keeps the ids in step: the row after it opens its own topic.
        click(row(feed, 12));
        Intent display = started(main);
        assertEquals(TopicDisplay.class.getName(), display.getComponent().getClassName());
        assertEquals("t10", display.getStringExtra("topic_key"));
        // A refresh places the new batch's ad alone.
        pullToRefresh(feed);
        // Still 21 after the refresh: the new page brings its own ad, not a second one.
        assertEquals(21, feed.getAdapter().getItemCount());
    }

    @Test
    public void emptyListsShowTheirEmptyText() {
        MainActivity main = open(MainActivity.class);
        RecyclerView all = list(main, AllTopicsFragment.class);
        RecyclerView feed = list(main, FeedTopicsFragment.class);
        // Each empty list has one row, its empty text.
        assertEquals(1, all.getAdapter().getItemCount());
        assertEquals("There are no topics in your feed. Check your internet connection and try again",
                texts(row(all, 0)).get(0));
        assertEquals(1, feed.getAdapter().getItemCount());
        assertEquals("There are no topics in your feed, Add more people to your follows", texts(row(feed, 0)).get(0));
        // A topic posted meanwhile ends the empty state.
        topic("t1", "first", "bob", false, false);
        // A later write replaces the empty row on the All page.
        assertTrue(texts(row(all, 0)).contains("first"));
        // Nearby, without a stored address, shows its empty text.
        ((ViewPager) main.findViewById(R.id.topicsPager)).setCurrentItem(2);
        idle();
        assertEquals("There are no topics here, Try increasing your search radius",
                texts(row(list(main, NearTopicsFragment.class), 0)).get(0));
    }

    @Test
    public void topicListsLeftForAnotherScreenNoLongerLoad() {
        MainActivity main = open(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.navigationTabs)).getTabAt(2).select();
        idle();
        // A full page for All or My Feed would have the gone list ask for ads, which throws.
        topics(20);
        for (int i = 1; i <= 20; i++) {
            put(String.format("feed/me/t%02d", i), true);
        }
    }

    @Test
    public void nearbyListsTopicsWithinTheRadiusAndAWiderRadiusAddsMore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The stored address and the topic locations share 3.40; near is 0.03 degrees from the
        // stored 6.50, far is 2 degrees.
        put("users/me/info/address", new MyAddress("3.40", "6.50"));
        topic("near", "near topic", "bob", false, false);
        topic("far", "far topic", "bob", false, false);
        GeoFire geoFire = new GeoFire(db("topic_address"));
        geoFire.setLocation("near", new GeoLocation(6.53, 3.40));
        geoFire.setLocation("far", new GeoLocation(8.50, 3.40));
        idle();
        MainActivity main = open(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.topicsPager);
        pager.setCurrentItem(2);
        idle();
        RecyclerView near = list(main, NearTopicsFragment.class);
        assertEquals(1, near.getAdapter().getItemCount());
        assertEquals("near topic", text(row(near, 0)));
        // A like changes the topic, which stays listed once.
        put("topics/near/likes", 1);
        // The topic's change updates its row rather than adding a second one.
        assertEquals(1, near.getAdapter().getItemCount());

        ((BubbleSeekBar) main.findViewById(R.id.rangeSB)).setProgress(300);
        idle();
        // Raising the bar to 300 widens the radius enough to add the far topic.
        assertEquals(2, near.getAdapter().getItemCount());
        assertTrue(List.of(text(row(near, 0)), text(row(near, 1))).contains("far topic"));
        // Only the query of the radius chosen last lists a new topic.
        topic("new", "new topic", "bob", false, false);
        // The new topic lies inside both radii, yet the count rises by one, as only the latest
        // query adds it.
        geoFire.setLocation("new", new GeoLocation(6.52, 3.40));
        idle();
        assertEquals(3, near.getAdapter().getItemCount());
    }
}
