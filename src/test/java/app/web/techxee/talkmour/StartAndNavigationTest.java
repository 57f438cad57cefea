/*
 * Runs the app from launch: a signed-out MainActivity leads to StartActivity, whose start button
 * signs in and writes the new user before returning to MainActivity. MainActivity then sets
 * lastSeen to 1, which a profile shows as online, and writes a real time when stopped. Other tests
 * check that an empty username is refused, that each tab shows its fragment in the main container,
 * and that the create-topic button starts CreateTopicActivity.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TimeZone;

import static app.web.techxee.talkmour.TestSupport.*;
import static org.junit.Assert.*;

public class StartAndNavigationTest extends TestSupport {

    @Test
    public void signedOutLaunchLeadsToStartAndSignInWritesTheNewUserWhoIsThenOnline() {
        MainActivity main = open(MainActivity.class);
        Intent next = started(main);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

        StartActivity start = open(StartActivity.class, next);
        ((EditText) start.findViewById(R.id.usernameEt)).setText("alice.b");
        click(start.findViewById(R.id.startBtn));

        String uid = FirebaseAuth.getInstance().getUid();
        assertNotNull(uid);
        Map<?, ?> info = (Map<?, ?>) read("users/" + uid + "/info");
        assertEquals("alice.b", info.get("username"));
        assertEquals("public", info.get("profileType"));
        // The username index is keyed by Values.encodeString of the name and points back to the
        // uid.
        assertEquals(uid, read("usernames/" + Values.encodeString("alice.b") + "/uid"));
        assertEquals("all", read("users/" + uid + "/settings/startMessages"));
        assertEquals(true, read("users/" + uid + "/settings/offensiveFilter"));
        assertEquals(TimeZone.getDefault().getID(), read("users/" + uid + "/timezone"));
        next = started(start);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // StartActivity finishes itself after starting MainActivity.
        assertTrue(start.isFinishing());

        ActivityController<MainActivity> started = controller(MainActivity.class, next);
        // A running MainActivity stores lastSeen as 1, which the profile below shows as "online".
        assertEquals(1L, read("users/" + uid + "/lastSeen"));
        ProfileActivity profile = open(ProfileActivity.class, intent(ProfileActivity.class).putExtra("USER_UID", uid));
        assertEquals("online", profile.lastSeenTv.getText().toString());
        started.pause().stop();
        idle();
        // Stopping MainActivity replaces the 1 with a real time, so the stored value grows past
        // it.
        assertTrue((Long) read("users/" + uid + "/lastSeen") > 1);
    }

    @Test
    public void emptyUsernameIsRefused() {
        StartActivity start = open(StartActivity.class);
        click(start.findViewById(R.id.startBtn));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Please enter a username", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyDestinationOpensFromTheTabBar() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        MainActivity main = open(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.navigationTabs);
        Class<?>[] expected = {TopicsFragment.class, MainMessagesFragment.class, NotificationsFragment.class,
                SearchFragment.class, SettingsFragment.class, FriendRequestsFragment.class, SentRequestsFragment.class};
        // Tabs are selected from last to first, so the first tab is reached by a change from
        // another tab rather than being the one already selected.
        for (int i = expected.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
            assertEquals(expected[i], shown.getClass());
            assertNotNull(shown.getView());
        }
    }

    @Test
    public void createTopicButtonOpensCreateTopic() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        MainActivity main = open(MainActivity.class);
        click(main.findViewById(R.id.createTopicFab));
        assertEquals(CreateTopicActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
