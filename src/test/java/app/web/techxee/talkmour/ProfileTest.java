/*
 * Drives ProfileActivity under Robolectric against the database and sign-in set up through
 * TestSupport, and checks what the profile page shows and what its buttons and toolbar menu write
 * or start. Each test seeds user, follow, topic or conversation nodes with put, then builds the
 * activity for a uid passed as the USER_UID extra. It acts through click or the menu, and checks
 * results with read, started, the latest toast or the window's touch flag. Every profile is viewed
 * by "me", whom the @Before method signs in and stores as a public user open to all messages.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.web.techxee.talkmour.FirebaseData.Friends;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends TestSupport {

    @Before
    public void users() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
    }

    /**
     * controller sets the activity up and drains the main looper, so the database reads behind the
     * page have landed before a test inspects views; a test keeps the controller only when it must
     * drive later lifecycle steps.
     */
    private static ActivityController<ProfileActivity> profile(String uid) {
        return controller(ProfileActivity.class, intent(ProfileActivity.class).putExtra("USER_UID", uid));
    }

    /**
     * Adds a lastSeen of 1, which these tests expect the page to show as "online".
     */
    private static void addOther(String uid, String name, String startMessages, String profileType) {
        addUser(uid, name, startMessages, profileType);
        put("users/" + uid + "/lastSeen", 1);
    }

    /**
     * Searches only below root; an id that is missing there gives a NullPointerException, and a
     * view that is not a TextView gives a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The message tests expect this flag set while a chat is being opened, and cleared when
     * nothing opens or the activity comes back to the front.
     */
    private static boolean untouchable(ProfileActivity p) {
        return (p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void publicProfileShowsDetailsBadgeAndCounters() {
        addOther("u", "Una", "all", "public");
        put("users/u/info/badge", 1);
        put("users/u/info/location", "Lagos, Nigeria");
        put("users/u/settings/showLocation", true);
        // Two followers and one sent request give the counters "2" and "1" checked below.
        put("users/u/follow_table/followers/a", new Friends());
        put("users/u/follow_table/followers/b", new Friends());
        put("users/u/follow_table/follow_sent_requests/c", new Friends());
        // Three topic keys with mixed true and false values give "3", so the counter counts keys,
        // not true values.
        put("users/u/topics/t1", false);
        put("users/u/topics/t2", true);
        put("users/u/topics/t3", false);
        ProfileActivity p = profile("u").get();

        View page = p.findViewById(R.id.profileScrollView);
        assertEquals("Una", text(page, R.id.usernameTv));
        assertEquals("Una", p.usernameTv.getText().toString());
        assertEquals("online", p.lastSeenTv.getText().toString());
        // Age 21, the genders and the status text come from the Info that addUser stores.
        assertEquals("21", text(page, R.id.ageTv));
        assertEquals("male", text(page, R.id.genderTv));
        assertEquals("female", text(page, R.id.interestedInTv));
        assertEquals("status of Una", text(page, R.id.status_tv));
        assertEquals("Lagos, Nigeria", text(page, R.id.locationTv));
        // A badge value of 1 is expected to show as "Verified".
        assertEquals("Verified", text(page, R.id.badgeTv));
        assertEquals(View.VISIBLE, page.findViewById(R.id.badgeTv).getVisibility());
        // The private panel stays hidden because this user's profileType is public.
        assertEquals(View.GONE, page.findViewById(R.id.privateIdLayout).getVisibility());
        assertEquals("2", text(page, R.id.favedThemTv));
        assertEquals("1", text(page, R.id.favTv));
        assertEquals("3", text(page, R.id.topicsTv));
    }

    @Test
    public void privateProfileHidesDetailsAndMissingUserIsDeleted() {
        addOther("p", "Pia", "all", "private");
        // Even with showLocation on, a private profile is expected to show the private panel and
        // an empty status, while the name still shows.
        put("users/p/settings/showLocation", true);
        ProfileActivity p = profile("p").get();
        assertEquals(View.VISIBLE, p.findViewById(R.id.privateIdLayout).getVisibility());
        assertEquals("", text(p.findViewById(R.id.profileScrollView), R.id.status_tv));
        assertEquals("Pia", p.usernameTv.getText().toString());

        // No users node exists for this uid, so the page shows "Deleted Account" and hides both
        // the message and the follow buttons.
        ProfileActivity gone = profile("nobody").get();
        assertEquals("Deleted Account", gone.usernameTv.getText().toString());
        assertEquals(View.GONE, gone.findViewById(R.id.sendMessageBtn).getVisibility());
        assertEquals(View.GONE, gone.sendReqBtn.getVisibility());
    }

    @Test
    public void ownProfileHasNoFollowOrMessageButton() {
        put("users/me/lastSeen", 1);
        // Viewing the signed-in uid hides both action buttons.
        ProfileActivity p = profile("me").get();
        assertEquals(View.GONE, p.findViewById(R.id.sendMessageBtn).getVisibility());
        assertEquals(View.GONE, p.sendReqBtn.getVisibility());
    }

    @Test
    public void followThenCancelTheRequest() {
        addOther("u", "Una", "all", "public");
        ProfileActivity p = profile("u").get();
        click(p.sendReqBtn);
        // The sent request is stored under my follow_table with a timestamp that reads back as a
        // Long, and the button changes at once.
        assertTrue(read("users/me/follow_table/follow_sent_requests/u/timestampCreated/timestamp") instanceof Long);
        assertEquals("cancel request", p.sendReqBtn.getText().toString());

        // A new activity for the same user must read the pending request from the database to show
        // "cancel request" again.
        ProfileActivity again = profile("u").get();
        assertEquals("cancel request", again.sendReqBtn.getText().toString());
        click(again.sendReqBtn);
        // Cancelling removes the whole sent request node, not just its timestamp.
        assertNull(read("users/me/follow_table/follow_sent_requests/u"));
        assertEquals("follow", again.sendReqBtn.getText().toString());
    }

    @Test
    public void unfollowWhenFollowingOneWayOrBoth() {
        addOther("u", "Una", "all", "public");
        addOther("v", "Vic", "all", "public");
        // u is followed one way; v also follows me, and the loop checks that unfollow behaves the
        // same in both cases.
        put("users/me/follow_table/follow/u", new Friends());
        put("users/me/follow_table/followers/v", new Friends());
        put("users/me/follow_table/follow/v", new Friends());
        for (String uid : new String[] {"u", "v"}) {
            ProfileActivity p = profile(uid).get();
            assertEquals("unfollow", p.sendReqBtn.getText().toString());
            click(p.sendReqBtn);
            // Unfollowing removes the follow entry and leaves no sent request behind.
            assertNull(read("users/me/follow_table/follow/" + uid));
            assertNull(read("users/me/follow_table/follow_sent_requests/" + uid));
            assertEquals("follow", p.sendReqBtn.getText().toString());
        }
    }

    @Test
    public void acceptOneIncomingRequestAndDeclineAnother() {
        addOther("u", "Una", "all", "public");
        addOther("v", "Vic", "all", "public");
        // Two incoming requests: u is accepted and v declined, each on its own profile page.
        put("users/me/follow_table/follow_received_requests/u", new Friends());
        put("users/me/follow_table/follow_received_requests/v", new Friends());

        ProfileActivity p = profile("u").get();
        View panel = p.findViewById(R.id.requestLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // addUser gives both name fields the same value, hence "Una(Una)".
        assertEquals("Una(Una) has sent you a follow request", p.mainFollowTv.getText().toString());
        click(p.confirmBtn);
        // Confirming writes u into my followers with a timestamp and hides the request panel.
        assertNotNull(read("users/me/follow_table/followers/u/timestampCreated"));
        assertEquals(View.GONE, panel.getVisibility());

        ProfileActivity q = profile("v").get();
        click(q.declineBtn);
        // Declining removes the request and adds no follower.
        assertNull(read("users/me/follow_table/follow_received_requests/v"));
        assertNull(read("users/me/follow_table/followers/v"));
        assertEquals(View.GONE, q.findViewById(R.id.requestLayout).getVisibility());
    }

    @Test
    public void menuCopiesTheLinkBlocksAndReports() {
        addOther("u", "Una", "all", "public");
        ProfileActivity p = profile("u").get();

        // Menu items are fired by id through the toolbar's menu, as a tap on them would.
        p.profileTB.getMenu().performIdentifierAction(R.id.copy_profile, 0);
        assertEquals("https://www.profiles.example/user/u", clip());

        p.profileTB.getMenu().performIdentifierAction(R.id.block_btn, 0);
        // idle drains the main looper so the block write and its toast are done before the checks.
        idle();
        // The block entry's since value reads back as a map, not as a number.
        assertTrue(((Map<?, ?>) read("blocked/me/u")).get("since") instanceof Map);
        assertEquals("The user has been blocked", ShadowToast.getTextOfLatestToast());

        p.profileTB.getMenu().performIdentifierAction(R.id.report_btn, 0);
        idle();
        // A report is stored as true under the reported user and then the reporter.
        assertEquals(true, read("reports/users/u/me"));
        assertEquals("Thanks for reporting, action will be taken shortly", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageOpensTheChatForAllAndTheWindowTakesTouchesAfterComingBack() {
        addOther("u", "Una", "all", "public");
        ActivityController<ProfileActivity> c = profile("u");
        ProfileActivity p = c.get();
        // With startMessages "all" and no conversation yet, the chat opens for u with no
        // conversation key.
        click(p.findViewById(R.id.sendMessageBtn));
        Intent chat = started(p);
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u", chat.getStringExtra("user_key"));
        assertNull(chat.getStringExtra("conv_key"));
        // The window is left untouchable after the chat is started.
        assertTrue(untouchable(p));

        // Taking the activity through stop, restart and resume clears the flag, so the profile can
        // be used again on return.
        c.pause().stop().restart().start().resume();
        assertFalse(untouchable(p));
    }

    @Test
    public void messageToNoOneShowsTheLockAndOpensNothing() {
        addOther("u", "Una", "none", "public");
        ProfileActivity p = profile("u").get();
        Button message = p.findViewById(R.id.sendMessageBtn);
        // Index 2 of getCompoundDrawables is the end drawable; it is empty before any tap.
        assertNull(message.getCompoundDrawables()[2]);
        click(message);
        assertNull(started(p));
        // With startMessages "none" the tap opens nothing, sets the lock drawable and leaves the
        // window touchable.
        assertNotNull(message.getCompoundDrawables()[2]);
        assertFalse(untouchable(p));
    }

    @Test
    public void messageToNonAnonymousOnlyDependsOnTheViewersProfileType() {
        addOther("u", "Una", "non_anon", "public");
        // The viewer is public, so a "non_anon" user's chat opens.
        ProfileActivity p = profile("u").get();
        click(p.findViewById(R.id.sendMessageBtn));
        assertEquals(MessageActivity.class.getName(), started(p).getComponent().getClassName());

        // Making the viewer private before building a new page turns the same tap into a refusal
        // with a toast.
        put("users/me/info/profileType", "private");
        ProfileActivity q = profile("u").get();
        click(q.findViewById(R.id.sendMessageBtn));
        assertNull(started(q));
        assertEquals("The user has restricted the messages for anonymous users", ShadowToast.getTextOfLatestToast());
        assertFalse(untouchable(q));
    }

    @Test
    public void onlyTopicChatsLeaveItToTheRulesAndRefusalsFreeTheWindow() {
        addOther("u", "Una", "none", "public");
        // Messages to u are closed, but c1 and c2 are existing conversations with u, and each
        // carries a topicId.
        put("conversations/me/accepted/c1/conversationWith", "u");
        put("conversations/me/accepted/c1/topicId", "t1");
        put("conversations/me/requests/c2/conversationWith", "u");
        put("conversations/me/requests/c2/topicId", "t2");
        ProfileActivity p = profile("u").get();
        click(p.findViewById(R.id.sendMessageBtn));
        // Because every existing conversation has a topic, none of them is reused: nothing opens
        // and the lock shows.
        assertNull(started(p));
        assertNotNull(((Button) p.findViewById(R.id.sendMessageBtn)).getCompoundDrawables()[2]);
        assertFalse(untouchable(p));

        // The rules change while the page stays open, so the next tap must see the new settings;
        // the expected toast differs from the one with no conversations.
        put("users/u/settings/startMessages", "non_anon");
        put("users/me/info/profileType", "private");
        click(p.findViewById(R.id.sendMessageBtn));
        assertNull(started(p));
        assertEquals("The user has restricted the messages", ShadowToast.getTextOfLatestToast());
        assertFalse(untouchable(p));
    }

    @Test
    public void absentSettingsCountAsDefaultsAndOneTapOpensOneChat() {
        addUser("u", "Una", "all", "public");
        // With the settings node removed, location shows as "hidden" and messages are treated as
        // open, so the chat starts.
        put("users/u/settings", null);
        ProfileActivity p = profile("u").get();
        assertEquals("hidden", text(p.findViewById(R.id.profileScrollView), R.id.locationTv));
        click(p.findViewById(R.id.sendMessageBtn));
        assertNull(started(p).getStringExtra("conv_key"));

        // A lone conversation that has a topic is not reused, so conv_key stays null.
        put("conversations/me/accepted/c1/conversationWith", "u");
        put("conversations/me/accepted/c1/topicId", "t1");
        ProfileActivity q = profile("u").get();
        click(q.findViewById(R.id.sendMessageBtn));
        assertNull(started(q).getStringExtra("conv_key"));

        // c2 and c3 have no topic; the expected conv_key is c2, which comes before c3 in key
        // order.
        put("conversations/me/accepted/c2/conversationWith", "u");
        put("conversations/me/accepted/c3/conversationWith", "u");
        ProfileActivity r = profile("u").get();
        click(r.findViewById(R.id.sendMessageBtn));
        assertEquals("c2", started(r).getStringExtra("conv_key"));
        // getNextStartedActivity consumes each intent, so a second null shows that one tap started
        // exactly one chat.
        assertNull(started(r));
    }

    @Test
    public void loadedPhotoOpensFullScreen() throws Exception {
        addOther("u", "Una", "all", "public");
        // A 40 by 40 PNG is written where the test expects u's profile image to be read from.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/profile_images/u");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProfileActivity p = profile("u").get();
        View page = p.findViewById(R.id.profileParentLayout);
        // The background is set only after work that idle alone does not finish, so this waits up
        // to 200 rounds of 50 ms, about 10 seconds, for it.
        for (int i = 0; i < 200 && !(page.getBackground() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(page.getBackground() instanceof BitmapDrawable);
        // Tapping the image in the scroll page opens the full-screen photo popup.
        click(p.findViewById(R.id.profileScrollView).findViewById(R.id.userImageIv));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof PhotoFullPopupWindow);
        assertTrue(popup.isShowing());
    }
}
