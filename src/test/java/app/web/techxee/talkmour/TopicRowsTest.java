/*
 * Robolectric tests of the rows in MainActivity's all-topics list. Each test drives a row as a
 * user would, then checks the database path written, the activity started and its extras, the
 * toast shown or the row's own views. openAllTopics runs before each test: it signs in as me, adds
 * two users and four topics, opens MainActivity and takes the list held by AllTopicsFragment, so
 * every test starts from the same four rows. Popup choices go through menu, which opens a row's
 * options and picks one item by id.
 */
package app.web.techxee.talkmour;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Conversations;
import app.web.techxee.talkmour.FirebaseData.Topics;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static app.web.techxee.talkmour.TopicListsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TopicRowsTest extends TestSupport {
    /**
     * Row positions of the four topics from openAllTopics, which the tests take to be listed
     * newest first: t4 at 0, t3 at 1, t2 at 2 and t1 at 3.
     */
    private static final int OFFENSIVE = 0, SECRET = 1, MINE = 2, BOBS = 3;
    private MainActivity main;
    private RecyclerView all;

    @Before
    public void openAllTopics() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        addUser("bob", "Bob", "all", "public");
        topic("t1", "Bob's topic", "bob", false, false);
        topic("t2", "My topic", "me", false, false);
        // The rows expected for them show t3 as posted anonymously and t4 as covered, so these
        // last two flags are what set the secret and rude cases.
        topic("t3", "Secret topic", "bob", true, false);
        topic("t4", "Rude topic", "bob", false, true);
        main = open(MainActivity.class);
        all = list(main, AllTopicsFragment.class);
        idle();
    }

    /**
     * Opens the options popup of the row now at that position and picks the item with the given
     * id; the row is looked up again on each call, so after a rebind it reaches whatever view
     * holds that position.
     */
    private void menu(int row, int item) {
        click(row(all, row).findViewById(R.id.topicOptionsTv));
        pick(item);
    }

    /**
     * Ids of the items in the popup last opened; deleteOnlyOwnTopic opens Bob's options without
     * picking and then reads them here.
     */
    private static List<Integer> menuIds() {
        List<Integer> ids = new ArrayList<>();
        for (MenuItem item : popupItems()) {
            ids.add(item.getItemId());
        }
        return ids;
    }

    /** A finger's tap near the left edge of a view in a row, through every view above it. */
    private static void tap(View row, int id) {
        View view = row.findViewById(id);
        // x starts 4 px in from the view's left edge and y at its middle, both in the view's own
        // coordinates.
        float x = 4, y = view.getHeight() / 2f;
        // Adds each view's offset in its parent until reaching row, which turns the point into row
        // coordinates; a view at left 10 inside a layout at left 20 gives x = 4 + 10 + 20 = 34.
        // The view must lie inside row.
        for (View v = view; v != row; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long t = SystemClock.uptimeMillis();
        // Both events go to row, not to the view, so the topmost view at that point, such as a
        // cover, gets the first chance to take the tap.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void openTopicAndPostersProfile() {
        assertEquals("Bob", texts(row(all, BOBS)).get(0));
        click(row(all, BOBS));
        Intent display = started(main);
        assertEquals(TopicDisplay.class.getName(), display.getComponent().getClassName());
        assertEquals("t1", display.getStringExtra("topic_key"));

        click(row(all, BOBS).findViewById(R.id.userImg));
        Intent profile = started(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("USER_UID"));

        // A secret topic hides its poster: the row shows Anonymous, and the avatar gives a toast
        // instead of starting ProfileActivity.
        assertEquals("Anonymous", texts(row(all, SECRET)).get(0));
        click(row(all, SECRET).findViewById(R.id.userImg));
        assertNull(started(main));
        assertEquals("The user who posted this is anonymous", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeAndDislikeToggle() {
        click(row(all, BOBS).findViewById(R.id.likeBtn));
        // A second click on the same button removes the entry, so each button toggles its own path
        // under users/me.
        assertTrue(read("users/me/likes/t1") instanceof Long);
        click(row(all, BOBS).findViewById(R.id.likeBtn));
        assertNull(read("users/me/likes/t1"));
        click(row(all, BOBS).findViewById(R.id.dislikeBtn));
        assertTrue(read("users/me/dislikes/t1") instanceof Long);
        click(row(all, BOBS).findViewById(R.id.dislikeBtn));
        assertNull(read("users/me/dislikes/t1"));
    }

    @Test
    public void offensiveTopicIsCoveredWhileTheFilterIsOn() {
        View cover = row(all, OFFENSIVE).findViewById(R.id.coverLayout);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.GONE, row(all, BOBS).findViewById(R.id.coverLayout).getVisibility());
        cover = row(all, OFFENSIVE).findViewById(R.id.coverLayout);
        click(cover.findViewById(R.id.showTopic));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after the reveal, the cover has faded out fully.
        assertEquals(0f, cover.getAlpha(), 0f);
        // A rebind draws the cover again at full alpha, so a reveal lasts only for the current
        // binding.
        all.getAdapter().notifyDataSetChanged();
        assertEquals(1f, row(all, OFFENSIVE).findViewById(R.id.coverLayout).getAlpha(), 0f);
        click(cover.findViewById(R.id.showTopic));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The revealed topic takes taps.
        tap(row(all, OFFENSIVE), R.id.likeBtn);
        assertTrue(read("users/me/likes/t4") instanceof Long);
        tap(row(all, OFFENSIVE), R.id.topicTextTv);
        assertEquals("t4", started(main).getStringExtra("topic_key"));
        click(cover.findViewById(R.id.topicSettings));
        assertEquals(UserSettingsActivity.class.getName(), started(main).getComponent().getClassName());

        // With the filter preference off, the next bind hides the cover altogether.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("offensive_filter", false).commit();
        all.getAdapter().notifyDataSetChanged();
        assertEquals(View.GONE, row(all, OFFENSIVE).findViewById(R.id.coverLayout).getVisibility());
    }

    @Test
    @Config(shadows = EditProfileTest.KnownPlace.class)
    public void aRowReboundToAnotherTopicShowsOnlyThatTopicsPosterAndPlace() {
        // Gives t2, the row at MINE, a location; with the shadow set by @Config, the row shows it
        // as the text checked below, leading space included.
        new GeoFire(db("topic_address")).setLocation("t2", new GeoLocation(6.5, 3.25));
        all.getAdapter().notifyDataSetChanged();
        View row = row(all, MINE);
        assertEquals(" Lagos, Nigeria", ((TextView) row.findViewById(R.id.locationTv)).getText().toString());
        // Removing t2 moves t1 into position 2, and assertSame shows that the same row view is now
        // bound to it.
        menu(MINE, 99);
        assertSame(row, row(all, 2));
        // A change to my name after the rebind must not reach the row, which now shows t1's
        // poster; t1 has no location, so the field is empty.
        put("users/me/info/name", "Me Again");
        assertEquals("Bob", texts(row).get(0));
        assertEquals("", ((TextView) row.findViewById(R.id.locationTv)).getText().toString());
    }

    @Test
    public void aVoiceNotePlaysAtOnceStopsAtItsEndAndPlaysAgainAfterItsTopicWasOpened() throws IOException {
        // t5 is a voice-note topic by bob, written after the list loaded, so it appears only after
        // the refresh below, as the newest row at 0.
        put("topics/t5", new Topics("Listen", 0, 0, 0, false, "bob", false, "voice_note"));
        File recording = new File(main.getCacheDir(), "rec.3gp");
        // An empty recording is enough, because the media player shadow takes its duration from
        // the info registered below.
        new FileOutputStream(recording).close();
        FirebaseStorage.getInstance().getReference().child("topics/voice_topics/t5").putFile(Uri.fromFile(recording));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a 5000 ms clip with no preparation delay for the cache path that the row is
        // expected to play the download from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main.getCacheDir() + "/topics/voice_topics/t5.3gp"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        pullToRefresh(all);
        View row = row(all, 0);
        SeekBar bar = row.findViewById(R.id.seekBar);
        click(row.findViewById(R.id.playBtn));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getProgress() > 0);
        // Six more seconds run past the 5 s end, and the bar is back at 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, bar.getProgress());

        // The clip is started again just before the topic opens; once back in the list, pressing
        // play must still move the bar.
        click(row.findViewById(R.id.playBtn));
        click(row);
        assertEquals("t5", started(main).getStringExtra("topic_key"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(row.findViewById(R.id.playBtn));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getProgress() > 0);
    }

    @Test
    public void shareAsNewTopicAndCopy() {
        menu(BOBS, R.id.share_topic_btn);
        Intent share = started(main);
        assertEquals(CreateTopicActivity.class.getName(), share.getComponent().getClassName());
        // Links are built from the topic key, t1, and for copy_profile from the poster's uid, bob.
        assertEquals("https://www.chat-site.example/topic/t1", share.getStringExtra("TOPIC_LINK"));
        menu(BOBS, R.id.copy_link_btn);
        assertEquals("https://www.chat-site.example/topic/t1", clip());
        menu(BOBS, R.id.copy_text_btn);
        assertEquals("Bob's topic", clip());
        menu(BOBS, R.id.copy_profile);
        assertEquals("https://www.chat-site.example/user/bob", clip());
    }

    @Test
    public void deleteOnlyOwnTopic() {
        click(row(all, BOBS).findViewById(R.id.topicOptionsTv));
        // Item 99 is absent from Bob's row but present on mine, where picking it removes topics/t2
        // and leaves t1.
        assertFalse(menuIds().contains(99));
        menu(MINE, 99);
        assertNull(read("topics/t2"));
        assertNotNull(read("topics/t1"));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Three rows are left, and Bob's topic moves up from position 3 to 2.
        assertEquals(3, all.getAdapter().getItemCount());
        assertEquals("Bob's topic", text(row(all, 2)));
    }

    @Test
    public void notificationsToggle() {
        menu(BOBS, R.id.notifications_btn);
        // The first pick stores true under notify/t1/me; the item's title then reads Stop
        // notifications, and a second pick removes the entry.
        assertEquals(true, read("notify/t1/me"));
        assertEquals("You'll now receive notifications for this topic", ShadowToast.getTextOfLatestToast());
        click(row(all, BOBS).findViewById(R.id.topicOptionsTv));
        for (MenuItem item : popupItems()) {
            if (item.getItemId() == R.id.notifications_btn) {
                assertEquals("Stop notifications", item.getTitle().toString());
            }
        }
        pick(R.id.notifications_btn);
        assertNull(read("notify/t1/me"));
        assertEquals("You'll not receive notifications for this topic anymore", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageThePoster() {
        // With bob's startMessages set to none, send_btn gives a toast and starts nothing; with
        // all, it opens MessageActivity about t1 with no conv_key.
        put("users/bob/settings/startMessages", "none");
        menu(BOBS, R.id.send_btn);
        assertNull(started(main));
        assertEquals("This user has locked their chat", ShadowToast.getTextOfLatestToast());

        put("users/bob/settings/startMessages", "all");
        menu(BOBS, R.id.send_btn);
        Intent chat = started(main);
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("user_key"));
        assertEquals("t1", chat.getStringExtra("topic_key"));
        assertFalse(chat.getBooleanExtra("anon_key", true));
        assertNull(chat.getStringExtra("conv_key"));

        // Once an accepted conversation c9 is stored under my conversations, its key is passed on
        // to the chat.
        put("conversations/me/accepted/c9", new Conversations("hi", true, "t1", "bob", true, "me", false));
        menu(BOBS, R.id.send_btn);
        assertEquals("c9", started(main).getStringExtra("conv_key"));
    }
}
