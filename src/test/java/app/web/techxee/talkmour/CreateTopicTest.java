/*
 * Tests the topic composer, CreateTopicActivity, signed in as "me" before each test. It covers
 * posting text and anonymous topics with a stored address, refusing blank text and banned users,
 * recording, playing and uploading a voice note, releasing the recorder when a recording is not
 * kept, and tagging followed users. Recording is driven by touch events on the record button while
 * the main looper is advanced by a set time. Private fields are read by reflection where no view
 * shows them, and window flags show whether the screen is kept on or locked against touches.
 */
package app.web.techxee.talkmour;

import android.Manifest;
import android.app.Application;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Friends;
import app.web.techxee.talkmour.FirebaseData.MyAddress;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CreateTopicTest extends TestSupport {

    @Before
    public void signIn() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
    }

    /**
     * Opens the composer and fills the topic text before any click.
     */
    private static CreateTopicActivity screen(String text) {
        CreateTopicActivity create = open(CreateTopicActivity.class);
        ((EditText) create.findViewById(R.id.topicEt)).setText(text);
        return create;
    }

    /** The only topic stored, with its id under "id". */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyTopic() {
        // Fails unless exactly one topic is stored, and returns it with its key added under id.
        Map<String, Object> topics = (Map<String, Object>) read("topics");
        assertEquals(1, topics.size());
        String id = topics.keySet().iterator().next();
        Map<String, Object> topic = (Map<String, Object>) topics.get(id);
        // The created time is stored as a map whose timestamp entry must be present.
        assertNotNull(((Map<?, ?>) topic.get("timestampCreated")).get("timestamp"));
        // Copied into a new map, so id is added to the copy only.
        topic = new HashMap<>(topic);
        topic.put("id", id);
        return topic;
    }

    /** Presses the record button, holds it for the given time and lets go. */
    private static void hold(CreateTopicActivity create, long millis) {
        View record = create.findViewById(R.id.record_button);
        // Both events carry the current uptime, so the hold lasts exactly millis on the looper
        // clock.
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper runs the screen's delayed tasks that fall within the hold.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private static boolean screenKeptOn(CreateTopicActivity create) {
        // The keep-screen-on flag must be cleared once a recording ends, as the release test
        // checks.
        return (create.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static boolean locked(CreateTopicActivity create) {
        // The not-touchable flag locks the screen; each refusal and each failed post must leave it
        // clear.
        return (create.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void postTextTopic() {
        // locationSet, together with the stored address, lets the posted topic get an address
        // entry.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("locationSet", true).commit();
        put("users/me/info/address", new MyAddress("3.40", "6.50"));
        CreateTopicActivity create = screen("Hello there");
        click(create.findViewById(R.id.postTopicBtn));
        // A later ban and unban does not post it again, and a later address does not move it.
        put("ban/users/me", true);
        put("ban/users/me", null);
        put("users/me/info/address", new MyAddress("9.00", "9.00"));
        Map<String, Object> topic = onlyTopic();
        // The address strings are stored as numbers in swapped order: MyAddress("3.40", "6.50")
        // gives [6.5, 3.4].
        assertEquals(List.of(6.5, 3.4), read("topic_address/" + topic.get("id") + "/l"));
        assertEquals("Hello there", topic.get("text"));
        assertEquals("me", topic.get("uid"));
        assertEquals("text", topic.get("type"));
        assertEquals(false, topic.get("secret"));
        assertEquals(false, topic.get("offensive"));
        // The user's own topic index holds false for the new id.
        assertEquals(false, read("users/me/topics/" + topic.get("id")));
        assertEquals("Topic Posted", ShadowToast.getTextOfLatestToast());
        // A successful post starts MainActivity and finishes the composer.
        assertEquals(MainActivity.class.getName(), started(create).getComponent().getClassName());
        assertTrue(create.isFinishing());
    }

    @Test
    public void anonymousTopicGetsNoAddress() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("locationSet", true).commit();
        put("users/me/info/address", new MyAddress("3.40", "6.50"));
        CreateTopicActivity create = screen("Secret");
        // anonBtn makes the topic secret; a secret topic stores no address, and the toast reports
        // the location as not set even though it is.
        click(create.findViewById(R.id.anonBtn));
        click(create.findViewById(R.id.postTopicBtn));
        assertEquals(true, onlyTopic().get("secret"));
        assertTrue(ShadowToast.showedToast("Location is not set"));
        assertNull(read("topic_address"));
    }

    @Test
    public void emptyTextIsRefused() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("locationSet", true).commit();
        put("users/me/info/address", new MyAddress("3.40", "6.50"));
        // Whitespace-only text counts as empty: nothing is written and the screen stays open and
        // touchable.
        CreateTopicActivity create = screen("   ");
        click(create.findViewById(R.id.postTopicBtn));
        assertNull(read("topics"));
        assertNull(read("users/me/topics"));
        assertNull(read("topic_address"));
        assertEquals("You cannot post empty topics", ShadowToast.getTextOfLatestToast());
        assertFalse(locked(create));
        assertFalse(create.isFinishing());
    }

    @Test
    public void bannedUserCannotPost() {
        // A ban stored before posting blocks the post, shows a toast, and starts no screen.
        put("ban/users/me", true);
        CreateTopicActivity create = screen("Let me post");
        click(create.findViewById(R.id.postTopicBtn));
        assertNull(read("topics"));
        assertEquals("Sorry you cannot post topic when you're banned", ShadowToast.getTextOfLatestToast());
        assertFalse(locked(create));
        assertNull(started(create));
    }

    @Test
    public void recordAndPostVoiceTopic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With these permissions the hold records; without them, as the release test's first hold
        // shows, the seek bar stays hidden.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateTopicActivity create = screen("");
        // A 3-second hold is kept, so the playback bar appears.
        hold(create, 3000);
        assertEquals(View.VISIBLE, create.findViewById(R.id.seekbarLayout).getVisibility());

        // Robolectric's MediaRecorder writes no file, so the upload of the recording fails.
        EditText text = create.findViewById(R.id.topicEt);
        text.setText("Listen");
        click(create.findViewById(R.id.postTopicBtn));
        assertNull(read("topics"));
        // The failed upload stores no topic, shows an error toast, and unlocks the screen again.
        assertEquals("Sorry! some error occurred", ShadowToast.getTextOfLatestToast());
        assertFalse(locked(create));
        text.setText("");

        // The test puts the recording where it was to go; played to its end, the seek bar is back at 0.
        Field name = CreateTopicActivity.class.getDeclaredField("fileName");
        name.setAccessible(true);
        File recording = new File((String) name.get(create));
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Registers a 2000 ms length for that path so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        click(create.findViewById(R.id.playBtn));
        // Three seconds runs past the 2-second end, after which the seek bar is back at 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ((SeekBar) create.findViewById(R.id.seekBar)).getProgress());

        // A recording with an empty caption is refused with its own message.
        click(create.findViewById(R.id.postTopicBtn));
        assertNull(read("topics"));
        assertEquals("You cannot post voice notes without any caption. write something!", ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.topicEt)).setText("Listen");
        click(create.findViewById(R.id.postTopicBtn));
        Map<String, Object> topic = onlyTopic();
        assertEquals("voice_note", topic.get("type"));
        assertEquals("Listen", topic.get("text"));
        // The uploaded bytes are read from the app's files directory at the voice_topics path
        // named by the topic id, and must match the three bytes written.
        File uploaded = new File(app.getFilesDir(), "firebase-storage/topics/voice_topics/" + topic.get("id"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(uploaded.toPath()));
        assertEquals("Topic Posted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewRecordingPlaysInPlaceOfTheOneBefore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateTopicActivity create = screen("");
        Field name = CreateTopicActivity.class.getDeclaredField("fileName");
        name.setAccessible(true);
        // Two rounds: the second recording must replace the first as the player's data source.
        for (int i = 0; i < 2; i++) {
            hold(create, 1500);
            File recording = new File((String) name.get(create));
            // An empty file is enough once the shadow has media info for its path.
            recording.createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            // A real player refuses a new data source once it has one; the shadow only does so when told.
            shadowOf(create.mMediaplayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            click(create.findViewById(R.id.playBtn));
            // Each round the player's source is the newest recording; under emulated state checks,
            // this needs the player to be reset or replaced between rounds.
            assertEquals(DataSource.toDataSource(recording.getPath()), shadowOf(create.mMediaplayer).getDataSource());
        }
    }

    @Test
    public void recordingsNotKeptFreeTheRecorderAndScreen() throws Exception {
        CreateTopicActivity create = screen("");
        // Without permissions the hold records nothing: the seek bar stays hidden and the play
        // click must not fail.
        hold(create, 1500);
        assertEquals(View.GONE, create.findViewById(R.id.seekbarLayout).getVisibility());
        click(create.findViewById(R.id.playBtn));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (long millis : new long[] {300, 1500}) {
            View record = create.findViewById(R.id.record_button);
            long t = SystemClock.uptimeMillis();
            record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // mRecorder is read after the down event, so it is the recorder for this hold.
            Field field = CreateTopicActivity.class.getDeclaredField("mRecorder");
            field.setAccessible(true);
            MediaRecorder recorder = (MediaRecorder) field.get(create);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
            t = SystemClock.uptimeMillis();
            // A 300 ms hold released with UP is too short to keep, and a 1500 ms hold ending in
            // CANCEL is dropped; in both cases the recorder ends released and the keep-screen-on
            // flag is cleared.
            record.dispatchTouchEvent(MotionEvent.obtain(t, t, millis < 1000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL, 5, 5, 0));
            idle();
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
            assertFalse(screenKeptOn(create));
        }
    }

    @Test
    public void tagTwoFollowedUsersAndUntagOne() {
        for (String name : new String[] {"Bob", "Cy"}) {
            addUser(name.toLowerCase(), name, "all", "public");
            // Both users are followed, so both appear as tag rows, Bob first.
            put("users/me/follow_table/follow/" + name.toLowerCase(), new Friends());
        }
        CreateTopicActivity create = screen("Hi");
        RecyclerView tags = create.findViewById(R.id.tagRv);
        layout(tags);
        assertEquals(2, tags.getAdapter().getItemCount());
        View bob = tags.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(texts(bob).contains("Bob"));
        click(bob.findViewById(R.id.addTagBtn));
        click(tags.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.addTagBtn));
        EditText text = create.findViewById(R.id.topicEt);
        // Each tag click adds the user's link to the text after a space.
        assertEquals("Hi https://db.example/users/bob https://db.example/users/cy", text.getText().toString());
        click(bob.findViewById(R.id.addTagBtn));
        // A second click on Bob's row removes his link and its space, leaving Cy's.
        assertEquals("Hi https://db.example/users/cy", text.getText().toString());
    }
}
