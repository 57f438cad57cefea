package app.web.techxee.talkmour;

import android.content.Context;

import app.web.techxee.talkmour.FirebaseData.Badge;
import app.web.techxee.talkmour.FirebaseData.BlockedUsers;
import app.web.techxee.talkmour.FirebaseData.Comment;
import app.web.techxee.talkmour.FirebaseData.Conversations;
import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.FirebaseData.Message;
import app.web.techxee.talkmour.FirebaseData.Notification;
import app.web.techxee.talkmour.FirebaseData.Rating;
import app.web.techxee.talkmour.FirebaseData.Topics;
import app.web.techxee.talkmour.FirebaseData.UserSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class RulesTest extends TestSupport {

    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private static String ago(long millisAgo) {
        Context context = RuntimeEnvironment.getApplication();
        return GetTimeAgo.getTimeAgo(System.currentTimeMillis() - millisAgo, context);
    }

    private static <T> T stored(String path, Object value, Class<T> type) {
        put(path, value);
        return db(path).get().getResult().getValue(type);
    }

    @Test
    public void timeAgoNamesEachRange() {
        assertEquals("just now", ago(30_000));
        assertEquals("a minute ago", ago(90_000));
        assertEquals("49 minutes ago", ago(49 * MINUTE + 30_000));
        assertEquals("an hour ago", ago(80 * MINUTE));
        assertEquals("23 hours ago", ago(23 * HOUR + 30 * MINUTE));
        assertEquals("yesterday", ago(30 * HOUR));
        assertEquals("2 days ago", ago(71 * HOUR));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("3 days ago", GetTimeAgo.getTimeAgo((System.currentTimeMillis() - 3 * DAY - HOUR) / 1000, context));
        assertNull(GetTimeAgo.getTimeAgo(System.currentTimeMillis() + DAY, context));
        assertNull(GetTimeAgo.getTimeAgo(0, context));
    }

    @Test
    public void modelsKeepTheirFieldsThroughTheDatabase() {
        Conversations c = stored("x/conv", new Conversations("hi", false, "t1", "ann", true, "bob", true), Conversations.class);
        assertEquals(List.of("hi", false, "t1", "ann", true, "bob", true),
                List.of(c.getMessage(), c.isSeen(), c.getTopicId(), c.getConversationWith(), c.isAccept(),
                        c.getSenderId(), c.isSecret()));
        assertTrue(Math.abs(System.currentTimeMillis() - c.getTimestampCreatedLong()) < DAY);
        assertTrue(read("x/conv/timestampCreated/timestamp") instanceof Long);
        assertFalse(((Map<?, ?>) read("x/conv")).containsKey("timestampCreatedLong"));

        Notification n = stored("x/notif", new Notification("comment", "<b>A</b>", "k1", "ann", true), Notification.class);
        assertEquals(List.of("comment", "<b>A</b>", "k1", "ann", true),
                List.of(n.getType(), n.getText(), n.getId(), n.getUserId(), n.isSeen()));
        assertTrue(n.getTimestampCreated().get("timestamp") instanceof Long);

        Info info = stored("x/info", new Info(30, "st", "male", "female", "Ann", "ann.b", null, "Oslo", "private", "tok"), Info.class);
        assertEquals(List.of(30, "st", "male", "female", "Ann", "ann.b", "Oslo", "private", "tok"),
                List.of(info.getAge(), info.getStatus(), info.getGender(), info.getInterested(), info.getName(),
                        info.getUsername(), info.getLocation(), info.getProfileType(), info.getTokenId()));
        assertEquals(0L, info.getLastUpdatedLong());
        assertFalse(((Map<?, ?>) read("x/info")).containsKey("lastUpdatedLong"));
        put("x/bare/name", "Bo");
        assertEquals(-1, db("x/bare").get().getResult().getValue(Info.class).getBadge());

        Topics t = stored("x/topic", new Topics("txt", 2, 1, 3, true, "ann", false, "voice_note"), Topics.class);
        assertEquals(List.of("txt", 2, 1, 3, true, "ann", false, "voice_note"),
                List.of(t.getText(), t.getLikes(), t.getDislikes(), t.getComments(), t.isSecret(), t.getUid(),
                        t.isOffensive(), t.getType()));
        assertTrue(t.getTimestampCreatedLong() > 0);

        HashMap<String, Object> time = new HashMap<>();
        time.put("timestamp", 5L);
        Comment comment = stored("x/comment", new Comment("c", "ann", "k0", time), Comment.class);
        assertEquals(List.of("c", "ann", "k0", 5L),
                List.of(comment.getText(), comment.getUid(), comment.getReply(), comment.getTimestampCreatedLong()));
        Message m = stored("x/msg", new Message("m", "image", "ann"), Message.class);
        assertEquals(List.of("m", "image", "ann"), List.of(m.getText(), m.getType(), m.getFrom()));
        Rating r = stored("x/rating", new Rating(7.5f, 2), Rating.class);
        assertEquals(7.5f, r.getTotal_rating(), 0);
        assertEquals(2, r.getNo_of_rates());
        UserSettings s = stored("x/settings", new UserSettings(true, "non_anon", true), UserSettings.class);
        assertTrue(s.isOffensiveFilter() && s.getShowLocation());
        assertEquals("non_anon", s.getStartMessages());
        assertTrue(stored("x/blocked", new BlockedUsers(), BlockedUsers.class).getSinceLong() > 0);

        put("x/badge/message_requests", 2);
        Badge b = db("x/badge").get().getResult().getValue(Badge.class);
        assertEquals(2, b.getMessage_requests());
        assertEquals(0, b.getMessages());
    }
}
