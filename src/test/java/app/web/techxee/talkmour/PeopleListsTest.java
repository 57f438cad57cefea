/*
 * Tests for the people lists reached through MainActivity tabs: received follow requests (tab 5),
 * sent requests (tab 6), username search (tab 3) and the settings page (tab 4). Before each test,
 * "me" is signed in and users u ("Una") and v ("Vic") are stored. names() reads every row's
 * username text and sorts it, so assertions do not depend on list order. opensProfileOf() checks
 * the last intent started by the activity. The scrolling tests change data for users whose rows
 * scrolled away, to show that recycled rows display only their current user's data.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Friends;
import app.web.techxee.talkmour.FirebaseData.Usernames;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class PeopleListsTest extends TestSupport {

    @Before
    public void users() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        addUser("u", "Una", "all", "public");
        addUser("v", "Vic", "all", "public");
    }

    /**
     * Selects the tab, idles so the fragment transaction completes, and returns the view of
     * whatever fragment is now in mainContainer.
     */
    private static View tab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.navigationTabs)).getTabAt(position).select();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getView();
    }

    /**
     * Lays the list out first, so every adapter position has a holder. The array is sized to the
     * item count, so a missing holder would throw rather than be skipped. Sorting puts Una before
     * Vic whatever order the adapter uses.
     */
    private static List<String> names(RecyclerView list) {
        layout(list);
        String[] names = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = text(list.findViewHolderForAdapterPosition(i).itemView, R.id.usernameTv);
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void opensProfileOf(MainActivity main, String uid) {
        Intent profile = started(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(uid, profile.getStringExtra("USER_UID"));
    }

    @Test
    public void incomingRequestsListTheirSendersAndOpenTheProfile() {
        // Each received request is an empty Friends entry keyed by the sender's uid.
        put("users/me/follow_table/follow_received_requests/u", new Friends());
        put("users/me/follow_table/follow_received_requests/v", new Friends());
        thumbnail("u");
        MainActivity main = open(MainActivity.class);
        RecyclerView list = tab(main, 5).findViewById(R.id.friendsListRv);
        assertEquals(Arrays.asList("Una", "Vic"), names(list));
        click(list.findViewHolderForAdapterPosition(0).itemView);
        opensProfileOf(main, "u");
    }

    @Test
    public void rowsRecycledWhileScrollingShowOnlyTheirOwnOnlineDots() {
        for (int i = 0; i < 12; i++) {
            addUser("p" + i, "P" + i, "all", "public");
            // All twelve senders get a lastSeen of 5.
            put("users/p" + i + "/lastSeen", 5L);
            put("users/me/follow_table/follow_received_requests/p" + i, new Friends());
        }
        RecyclerView list = tab(open(MainActivity.class), 5).findViewById(R.id.friendsListRv);
        scrollToEnd(list);
        List<String> shown = texts(list);
        for (int i = 0; i < 12; i++) {
            if (!shown.contains("P" + i)) {
                // Users scrolled out of view change their lastSeen to 1. Data for users no longer
                // shown must not turn on dots in the rows that now show other users, so every
                // visible dot stays GONE.
                put("users/p" + i + "/lastSeen", 1L);
            }
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.onlineIv).getVisibility());
        }
    }

    @Test
    public void incomingRequestsShowTheNewestTwenty() {
        for (char c = 'a'; c <= 'u'; c++) {
            put("users/r" + c + "/info/name", "R" + c);
            // Senders ra to ru get times of 1000 minus their letter's code: 'a' (97) gives 903,
            // the newest, and 'u' (117) gives 883, the oldest. These 21 senders have only a name
            // stored.
            put("users/me/follow_table/follow_received_requests/r" + c + "/timestampCreated/timestamp", 1000L - c);
        }
        MainActivity main = open(MainActivity.class);
        tab(main, 5);
        List<String> shown = ((FriendRequestsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.mainContainer)).friendsUid;
        // Only 20 of the 21 are kept, so the oldest (ru) is dropped and the newest (ra) stays.
        assertEquals(20, shown.size());
        assertTrue(shown.contains("ra"));
        assertFalse(shown.contains("ru"));
    }

    @Test
    public void sentRequestsListTheirReceivers() {
        put("users/me/follow_table/follow_sent_requests/v", new Friends());
        MainActivity main = open(MainActivity.class);
        RecyclerView list = tab(main, 6).findViewById(R.id.friendsRv);
        assertEquals(Arrays.asList("Vic"), names(list));
        click(list.findViewHolderForAdapterPosition(0).itemView);
        opensProfileOf(main, "v");

        // These writes go through a live reference while the list is open. w has no stored user
        // and gains no row, so the list becomes Una and Vic only.
        db("users/me/follow_table/follow_sent_requests/u").setValue(new Friends());
        db("users/me/follow_table/follow_sent_requests/w").setValue(new Friends());
        idle();
        assertEquals(Arrays.asList("Una", "Vic"), names(list));
    }

    @Test
    public void searchListsMatchingUsernamesAndOpensTheProfile() {
        // Only keys starting with "un" match, so zed is left out. Rows show the username key (una,
        // unity), not the display name.
        put("usernames/una", new Usernames("u"));
        put("usernames/unity", new Usernames("v"));
        put("usernames/zed", new Usernames("z"));
        thumbnail("u");
        MainActivity main = open(MainActivity.class);
        View search = tab(main, 3);
        ((EditText) search.findViewById(R.id.searchEt)).setText("un");
        click(search.findViewById(R.id.searchBtn));
        RecyclerView list = search.findViewById(R.id.searchResultsRv);
        assertEquals(Arrays.asList("una", "unity"), names(list));
        // The status text comes from the stored user u, found through the username's uid.
        assertEquals("status of Una", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.statusTv));
        click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userIv));
        opensProfileOf(main, "u");
    }

    @Test
    public void searchRowsRecycledWhileScrollingShowOnlyTheirOwnStatus() {
        for (int i = 10; i < 22; i++) {
            addUser("p" + i, "P" + i, "all", "public");
            // The two-digit suffixes (10 to 21) give each username the "un" prefix and a fixed
            // width.
            put("usernames/un" + i, new Usernames("p" + i));
        }
        View search = tab(open(MainActivity.class), 3);
        ((EditText) search.findViewById(R.id.searchEt)).setText("un");
        click(search.findViewById(R.id.searchBtn));
        RecyclerView list = search.findViewById(R.id.searchResultsRv);
        scrollToEnd(list);
        List<String> shown = texts(list);
        for (int i = 10; i < 22; i++) {
            if (!shown.contains("un" + i)) {
                // Rows scrolled out of view get their status changed to "changed". A recycled row
                // must not pick up that text for the user it now shows.
                put("users/p" + i + "/info/status", "changed");
            }
        }
        assertFalse(texts(list).contains("changed"));
    }

    @Test
    public void settingsShowsMyInfoEditsAndLogsOut() {
        put("users/me/info/username", "me.the.user");
        MainActivity main = open(MainActivity.class);
        View settings = tab(main, 4);
        assertEquals("me.the.user", text(settings, R.id.usernameTv));
        assertEquals("Me", text(settings, R.id.displayTv));
        // "21" is the age stored for "me" before the test.
        assertEquals("21", text(settings, R.id.ageTv));
        put("users/me/info/interested", null);
        // Removing "interested" leaves the shown display name unchanged.
        assertEquals("Me", text(settings, R.id.displayTv));

        click(settings.findViewById(R.id.editInfoBtn));
        assertEquals(EditProfileActivity.class.getName(), started(main).getComponent().getClassName());
        click(settings.findViewById(R.id.preferencesBtn));
        assertEquals(UserSettingsActivity.class.getName(), started(main).getComponent().getClassName());

        // This button signs the user out, starts StartActivity and finishes the main screen.
        click(settings.findViewById(R.id.sendMessageBtn));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(StartActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
