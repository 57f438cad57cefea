/*
 * Robolectric tests of the TopicDisplay screen, each starting from the state seed() writes: "me"
 * signed in and topic t1 by "owner". Static helpers write topics and comments at database paths,
 * open the screen with a topic id as an extra, and drive its views: the comment box, the options
 * popup, the like buttons, the play button and swipes on the comment list. Each test then checks
 * the views, toasts and started intents, or the values the screen wrote back under topics,
 * comments, users and notify. Because send can skip idling, a test can see what the screen does
 * before its queued database work runs.
 */
package app.web.techxee.talkmour;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Comment;
import app.web.techxee.talkmour.FirebaseData.Conversations;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.storage.FirebaseStorage;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;
import com.sackcentury.shinebuttonlib.ShineButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TopicDisplayTest extends TestSupport {

    /** "me" views "t1", a text topic by "owner" (Olga) with 3 likes, 1 dislike and 2 comments. */
    @Before
    public void seed() {
        seedOlgasTopic();
    }

    /**
     * Signs in first, then adds both users, then writes t1 with secret false so the author's name
     * is shown rather than hidden.
     */
    static void seedOlgasTopic() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        addUser("owner", "Olga", "all", "public");
        topic("t1", "owner", "text", false);
    }

    /**
     * Every topic made here has the same text and counters; only id, author, type and the secret
     * flag vary. The topic is written under topics/<id> and also listed under
     * users/<uid>/topics/<id> with the secret flag as its value, the second entry being one the
     * owner's delete must remove.
     */
    static void topic(String id, String uid, String type, boolean secret) {
        Map<String, Object> t = new HashMap<>();
        t.put("text", "Hello world");
        t.put("uid", uid);
        t.put("type", type);
        t.put("secret", secret);
        t.put("likes", 3);
        t.put("dislikes", 1);
        t.put("comments", 2);
        // Created 2 * 3600_000 = 7,200,000 ms before now, which the screen shows as "2 hours ago".
        t.put("timestampCreated", Map.of("timestamp", System.currentTimeMillis() - 2 * 3600_000L));
        put("topics/" + id, t);
        put("users/" + uid + "/topics/" + id, secret);
    }

    /**
     * Always under topic t1; the tests pass "default" as reply for a comment that answers no other
     * comment, and a comment key for one that does.
     */
    static void comment(String key, String uid, String text, String reply) {
        HashMap<String, Object> time = new HashMap<>(Map.of("timestamp", System.currentTimeMillis()));
        put("comments/t1/" + key, new Comment(text, uid, reply, time));
    }

    static TopicDisplay show(String id) {
        return open(TopicDisplay.class, intent(TopicDisplay.class).putExtra(TopicDisplay.TOPIC_KEY, id));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * With wait false the click's queued work is left to the caller, so a test can watch the
     * adapter before the write lands or send several comments in a row.
     */
    private static void send(TopicDisplay screen, String text, boolean wait) {
        ((EditText) screen.findViewById(R.id.commentEt)).setText(text);
        screen.findViewById(R.id.sendCommentBtn).performClick();
        if (wait) {
            idle();
        }
    }

    /**
     * The popup exists only after the options view is clicked, so the click must come before the
     * pick.
     */
    private static void menu(TopicDisplay screen, int item) {
        click(screen.findViewById(R.id.topicOptionsTv));
        pick(item);
    }

    @Test
    public void opensTheTopicAndCancelsItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Posts notification 7 beforehand so the test can see that opening the screen with
        // NOTIF_ID 7 removes it, leaving the manager with none.
        manager.notify(7, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        TopicDisplay screen = open(TopicDisplay.class,
                intent(TopicDisplay.class).putExtra("topic_key", "t1").putExtra("NOTIF_ID", 7));
        assertEquals("Hello world", text(screen, R.id.topicTextTv));
        assertEquals("Olga", text(screen, R.id.usernameTv));
        assertEquals("2 hours ago", text(screen, R.id.timestampTv));
        assertEquals("3", text(screen, R.id.likesTv));
        assertEquals("1", text(screen, R.id.dislikesTv));
        assertEquals("2", text(screen, R.id.commentsTv));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void missingTopicSaysNotFoundAndStopsCommenting() {
        // No topic is stored under "gone", so the screen's read finds nothing.
        TopicDisplay screen = show("gone");
        TextView topicText = screen.findViewById(R.id.topicTextTv);
        assertTrue(topicText.getText().toString().startsWith("Topic not found"));
        assertEquals(Color.RED, topicText.getCurrentTextColor());
        assertEquals("Topic not found", ShadowToast.getTextOfLatestToast());
        // A not-found topic also disables the send button, so no comment can be written for it.
        assertFalse(screen.findViewById(R.id.sendCommentBtn).isClickable());
    }

    @Test
    public void likeAndDislikeToggleTheUsersMarkers() {
        TopicDisplay screen = show("t1");
        ShineButton like = screen.findViewById(R.id.likeBtn);
        ShineButton dislike = screen.findViewById(R.id.dislikeBtn);
        click(like);
        // A like is stored as a Long under the user's likes; clicking again removes the node
        // rather than writing false, which is why the check is for null.
        assertTrue(read("users/me/likes/t1") instanceof Long);
        assertTrue(like.isChecked());
        click(like);
        assertNull(read("users/me/likes/t1"));
        assertFalse(like.isChecked());
        click(dislike);
        assertTrue(read("users/me/dislikes/t1") instanceof Long);
        assertTrue(dislike.isChecked());
        click(dislike);
        assertNull(read("users/me/dislikes/t1"));
        assertFalse(dislike.isChecked());
    }

    @Test
    public void voiceTopicIsDownloadedToTheCacheThenPlaysAndPauses() throws Exception {
        // voice_note makes the screen show the seek bar and fetch a recording from storage instead
        // of playing text.
        topic("v1", "owner", "voice_note", false);
        File recording = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.3gp");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            // 1234 zero bytes give a known size to compare with the downloaded copy.
            out.write(new byte[1234]);
        }
        FirebaseStorage.getInstance().getReference().child("topics/voice_topics/v1").putFile(Uri.fromFile(recording));
        // The screen is expected to need this permission before it writes the download to its
        // cache.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        TopicDisplay screen = show("v1");
        String cached = screen.getCacheDir() + "/topics/voice_topics/v1.3gp";
        // MediaInfo(5000, 0) gives the shadow player a 5000 ms recording with no preparation delay
        // at the path the screen downloads to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A real player refuses a new data source while it plays; the shadow only does so when told.
        shadowOf(screen.mMediaplayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.seekbarLayout).getVisibility());

        click(screen.findViewById(R.id.playBtn));
        // The copy has all 1234 bytes, so the first play click downloaded the whole file before
        // playing.
        assertEquals(1234, new File(cached).length());
        assertTrue(screen.mMediaplayer.isPlaying());
        // The seek bar's maximum is taken from the player's duration, 5000 ms.
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekBar)).getMax());
        click(screen.findViewById(R.id.playBtn));
        assertFalse(screen.mMediaplayer.isPlaying());
        // Played again to its end, the seek bar goes back to 0 and stays there.
        click(screen.findViewById(R.id.playBtn));
        // Seven seconds passes the 5000 ms length, so playback completes within this idle.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(screen.mMediaplayer.isPlaying());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void leavingTheScreenEndsItsListenersAndPlayer() {
        ActivityController<TopicDisplay> c = controller(TopicDisplay.class, intent(TopicDisplay.class).putExtra(TopicDisplay.TOPIC_KEY, "t1"));
        TopicDisplay screen = c.get();
        // After destroy, the writes below must reach neither the comment list nor the topic text,
        // and the player must have been released, which the shadow reports as END.
        c.pause().stop().destroy();
        comment("c1", "owner", "First", "default");
        put("topics/t1/text", "Changed");
        assertTrue(screen.comments.isEmpty());
        assertEquals("Hello world", text(screen, R.id.topicTextTv));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.mMediaplayer).getState());
    }

    @Test
    public void retryShowsEachCommentOnce() {
        comment("c1", "owner", "First", "default");
        TopicDisplay screen = show("t1");
        RecyclerView list = screen.findViewById(R.id.commentsRv);
        // Forcing the error state puts a retry button into the list, and layout binds it so
        // findViewById can reach it.
        screen.statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
        layout(list);
        click(list.findViewById(R.id.retry_button));
        comment("c2", "owner", "Second", "default");
        // Each id appears once, so after the retry a new comment is still added only one time.
        assertEquals(List.of("c1", "c2"), screen.commentIds);
    }

    @Test
    public void commentIsStoredCountedShownLastAndNotifiesTheOwner() {
        comment("c1", "owner", "First", "default");
        TopicDisplay screen = show("t1");
        RecyclerView list = screen.findViewById(R.id.commentsRv);
        layout(list);
        List<Integer> inserted = new ArrayList<>();
        // Records the start of each insertion so the test can see where the new comment goes
        // before any database work.
        screen.commentsListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        // The padded text with a run of spaces is stored and shown as "Nice one", so the screen
        // trims and collapses whitespace.
        send(screen, "  Nice   one ", false);
        // The comment is inserted at position 1, after c1, as soon as it is sent, not when the
        // database answers.
        assertEquals(List.of(1), inserted);
        idle();
        layout(list);
        assertTrue(texts(list.findViewHolderForAdapterPosition(1).itemView).contains("Nice one"));

        Map<?, ?> comments = (Map<?, ?>) read("comments/t1");
        assertEquals(2, comments.size());
        String key = screen.commentIds.get(1);
        Map<?, ?> stored = (Map<?, ?>) comments.get(key);
        assertEquals("Nice one", stored.get("text"));
        assertEquals("me", stored.get("uid"));
        assertEquals("default", stored.get("reply"));
        assertTrue(((Map<?, ?>) stored.get("timestampCreated")).get("timestamp") instanceof Long);
        // The topic's comment counter goes from 2 to 3.
        assertEquals(3L, read("topics/t1/comments"));
        Map<?, ?> notification = (Map<?, ?>) read("users/owner/notifications/t1");
        assertEquals("comment", notification.get("type"));
        assertEquals(key, notification.get("id"));
        assertEquals("me", notification.get("userId"));
        // "1 other comments" counts c1, the one comment already present when "me" commented.
        assertEquals("<b>Me</b> commented along with 1 other comments on your topic \"<b><i>Hello world</i></b>\"",
                notification.get("text"));
    }

    @Test
    public void laterCommentsDoNotRepeatTheNameInTheNotification() {
        TopicDisplay screen = show("t1");
        // With no earlier comments the text has no "along with" part.
        send(screen, "one", true);
        assertEquals("<b>Me</b> commented on topic \"<b><i>Hello world</i></b>\"",
                read("users/owner/notifications/t1/text"));
        send(screen, "two", false);
        send(screen, "three", true);
        // After three sends by the same user, the name still appears once and the count reads 2.
        assertEquals("<b>Me</b> commented along with 2 other comments on your topic \"<b><i>Hello world</i></b>\"",
                read("users/owner/notifications/t1/text"));
    }

    @Test
    public void ownersCommentNotifiesNobodyAndEmptyCommentIsRefused() {
        signInAs("owner");
        TopicDisplay screen = show("t1");
        send(screen, "mine", true);
        // The owner's own comment is stored, but no notifications node is created for them.
        assertEquals(1, ((Map<?, ?>) read("comments/t1")).size());
        assertNull(read("users/owner/notifications"));
        // Whitespace alone counts as empty: it is refused with a toast and the comment count stays
        // 1.
        send(screen, "   ", true);
        assertEquals("Cannot send empty comment!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) read("comments/t1")).size());
    }

    /** Drags a row right by half its width and lets go, as ItemTouchHelper sees a finger do it. */
    static void swipeRight(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Touches at the row's vertical middle so every event stays within that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The bitmap serves only as a target for draw calls; its size is not checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 100, Bitmap.Config.ARGB_8888));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves of 60 px take the finger from x = 10 to x = 600.
        for (int x = 60; x <= 600; x += 60) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // ItemTouchHelper is an item decoration, so the list is drawn after the moves and after
        // the release to run its drawing of the dragged row.
        list.draw(canvas);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 600, y, 0));
        list.draw(canvas);
        idle();
    }

    @Test
    public void swipingACommentRightRepliesToItAndCancelHidesTheReplyBar() {
        comment("c1", "owner", "First", "default");
        TopicDisplay screen = show("t1");
        RecyclerView list = screen.findViewById(R.id.commentsRv);
        layout(list);
        swipeRight(list, 0);
        TextView replyBar = screen.findViewById(R.id.replyTextTv);
        assertEquals(View.VISIBLE, replyBar.getVisibility());
        // The reply bar shows a return-arrow sign and the swiped comment's text.
        assertEquals("\u21A9 First", replyBar.getText().toString());
        send(screen, "Agreed", true);
        // The new comment's reply field holds the swiped comment's key, c1, and sending also hides
        // the bar.
        assertEquals("c1", read("comments/t1/" + screen.commentIds.get(1) + "/reply"));
        assertEquals(View.GONE, replyBar.getVisibility());

        layout(list);
        swipeRight(list, 0);
        assertEquals(View.VISIBLE, replyBar.getVisibility());
        // Cancel hides both the bar and its button and drops the pending reply, so "Later" is
        // stored with reply "default".
        click(screen.findViewById(R.id.replyCancelBtn));
        assertEquals(View.GONE, replyBar.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.replyCancelBtn).getVisibility());
        send(screen, "Later", true);
        assertEquals("default", read("comments/t1/" + screen.commentIds.get(2) + "/reply"));
    }

    @Test
    public void notificationsMenuItemTogglesTheSubscription() {
        TopicDisplay screen = show("t1");
        click(screen.findViewById(R.id.topicOptionsTv));
        assertEquals("Get notifications", title(R.id.notifications_btn));
        // Item 99 is absent from a viewer's popup; the owner's delete test picks that id.
        assertNull(title(99));
        pick(R.id.notifications_btn);
        // Subscribing writes true under notify/<topic>/<user>; the next pick removes it, and the
        // item title follows the stored state.
        assertEquals(true, read("notify/t1/me"));
        assertEquals("You'll now receive notifications for this topic", ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.topicOptionsTv));
        assertEquals("Stop notifications", title(R.id.notifications_btn));
        pick(R.id.notifications_btn);
        assertNull(read("notify/t1/me"));
        assertEquals("You'll not receive notifications for this topic anymore", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns null when the open popup has no item with this id.
     */
    private static String title(int id) {
        for (MenuItem item : popupItems()) {
            if (item.getItemId() == id) {
                return item.getTitle().toString();
            }
        }
        return null;
    }

    @Test
    public void menuCopiesTextAndLinksAndSharesAsANewTopic() {
        TopicDisplay screen = show("t1");
        menu(screen, R.id.copy_text_btn);
        assertEquals("Hello world", clip());
        menu(screen, R.id.copy_link_btn);
        assertEquals("https://www.topicsapp.example/topic/t1", clip());
        menu(screen, R.id.copy_profile);
        assertEquals("https://www.topicsapp.example/user/owner", clip());
        menu(screen, R.id.share_topic_btn);
        // Sharing starts topic creation with the topic's link as the TOPIC_LINK extra instead of
        // sharing through the system.
        Intent share = started(screen);
        assertEquals(CreateTopicActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://www.topicsapp.example/topic/t1", share.getStringExtra("TOPIC_LINK"));
    }

    @Test
    public void ownerDeletesTheTopicEverywhere() {
        signInAs("owner");
        comment("c1", "me", "First", "default");
        // Stores a location for t1 so the delete can be seen to remove it too; idle lets the write
        // land before the check.
        new GeoFire(db("topic_address")).setLocation("t1", new GeoLocation(45.5, -73.6));
        idle();
        assertNotNull(read("topic_address/t1"));
        TopicDisplay screen = show("t1");
        menu(screen, 99);
        // One pick removes the topic, the author's index entry, its comments and its location,
        // then shows a toast, starts MainActivity and finishes.
        assertNull(read("topics/t1"));
        assertNull(read("users/owner/topics/t1"));
        assertNull(read("comments/t1"));
        assertNull(read("topic_address/t1"));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void avatarOpensTheAuthorsProfileExceptForAnonymousTopics() {
        TopicDisplay screen = show("t1");
        click(screen.findViewById(R.id.userImg));
        Intent profile = started(screen);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("owner", profile.getStringExtra("USER_UID"));

        topic("a1", "owner", "text", true);
        TopicDisplay secret = show("a1");
        assertEquals("Anonymous", text(secret, R.id.usernameTv));
        // On a secret topic the avatar click starts nothing, so the author stays hidden.
        click(secret.findViewById(R.id.userImg));
        assertNull(started(secret));
    }

    @Test
    public void sendMenuItemOpensTheChatWithTheOwner() {
        TopicDisplay screen = show("t1");
        menu(screen, R.id.send_btn);
        Intent chat = started(screen);
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("owner", chat.getStringExtra("user_key"));
        assertEquals("t1", chat.getStringExtra("topic_key"));
        assertFalse(chat.getBooleanExtra("anon_key", true));
        // With no accepted conversation for this topic and owner, no conv_key is passed and a new
        // chat is opened.
        assertNull(chat.getStringExtra("conv_key"));

        // An accepted conversation for t1 with the owner makes the next open pass its key, c9.
        put("conversations/me/accepted/c9", new Conversations("hi", true, "t1", "owner", true, "me", false));
        menu(screen, R.id.send_btn);
        assertEquals("c9", started(screen).getStringExtra("conv_key"));
    }

    @Test
    public void sendMenuItemKeepsToTheOwnersLockedChat() {
        // startMessages "none" blocks the chat with a toast; once the settings node is removed,
        // the chat opens again.
        put("users/owner/settings/startMessages", "none");
        TopicDisplay screen = show("t1");
        menu(screen, R.id.send_btn);
        assertNull(started(screen));
        assertEquals("This user has locked their chat", ShadowToast.getTextOfLatestToast());

        put("users/owner/settings", null);
        menu(screen, R.id.send_btn);
        assertEquals("owner", started(screen).getStringExtra("user_key"));
    }

    @Test
    public void unknownTopicTypeShowsTheUpdateTextOfANewerVersion() {
        // The stored version 2 and a type the screen does not handle make it show update_text, a
        // space and link.
        put("app_info", Map.of("version", 2, "update_text", "Update the app to see this topic", "link", "https://app.example/update"));
        topic("p1", "owner", "poll", false);
        TopicDisplay screen = show("p1");
        assertEquals("Update the app to see this topic https://app.example/update", text(screen, R.id.topicTextTv));
    }
}
