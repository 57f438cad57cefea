/*
 * Feeds data messages to FirebaseNotificationsService and checks the notification posted under a
 * given id: its title, its text and the intent that tapping it opens. Each test first stores what
 * the message points at, such as a conversation or a notification entry together with its user,
 * comment or thumbnail. It then passes the message data as key and value pairs. receive signs in
 * as "me" before delivering, while deliver does not, which the last test uses after signing out. A
 * null result means nothing was posted under that id.
 */
package app.web.techxee.talkmour;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.web.techxee.talkmour.FirebaseData.Comment;
import app.web.techxee.talkmour.FirebaseData.Conversations;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends TestSupport {

    /** Delivers a data message to the service as signed-in "me" and gives the notification posted with the id. */
    private static Notification receive(int id, String... data) {
        signInAs("me");
        return deliver(id, data);
    }

    /**
     * Data alternates key and value, so an odd count of strings throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Notification deliver(int id, String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // A new service is created for each message, and idle lets the database reads it starts
        // finish before the notification is looked up.
        Robolectric.buildService(FirebaseNotificationsService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
        idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification gives null when nothing was posted under that id.
        return shadowOf(manager).getNotification(id);
    }

    private static Intent opens(Notification notification) {
        // The intent saved in the notification's PendingIntent is the screen a tap opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String text(Notification notification, String key) {
        // Throws a NullPointerException if the key is absent from the extras.
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void newMessagePushShowsTheSenderAndOpensTheChat() {
        put("users/ann/info/name", "Ann");
        put("conversations/me/requests/c1", new Conversations("are you coming?", false, null, "ann", false, "ann", false));
        // conv_type and convId point at conversations/me/requests/c1; the text joins the sender's
        // name, " : " and the last message.
        Notification n = receive(0, "type", "message", "conv_type", "requests", "convId", "c1");
        assertEquals("New message", text(n, Notification.EXTRA_TITLE));
        assertEquals("Ann : are you coming?", text(n, Notification.EXTRA_TEXT));
        Intent chat = opens(n);
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("ann", chat.getStringExtra("user_key"));
        assertEquals("c1", chat.getStringExtra("conv_key"));
        assertEquals("requests", chat.getStringExtra("conv_type_key"));
    }

    @Test
    public void followRequestPushOpensTheProfile() {
        addUser("ann", "Ann", "all", "public");
        // A follow request push needs the sender stored as a user with a thumbnail; the stored
        // text is replaced by the app's own wording.
        thumbnail("ann");
        put("users/me/notifications/n1", new app.web.techxee.talkmour.FirebaseData.Notification(
                "request", "Ann sent you a request", "ann", "ann", false));
        Notification n = receive(1, "type", "notification", "notifId", "n1");
        assertEquals("Friendship", text(n, Notification.EXTRA_TITLE));
        assertEquals("Ann sent you a follow request", text(n, Notification.EXTRA_TEXT));
        Intent profile = opens(n);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("ann", profile.getStringExtra("USER_UID"));
    }

    @Test
    public void commentPushOpensTheTopicAtTheComment() {
        put("users/bob/info/name", "Bob");
        HashMap<String, Object> time = new HashMap<>();
        time.put("timestamp", 1L);
        put("comments/t1/k7", new Comment("Nice one", "bob", null, time));
        put("users/me/notifications/t1", new app.web.techxee.talkmour.FirebaseData.Notification(
                "comment", "Bob commented", "k7", "bob", false));
        // The entry key t1 becomes the topic key and its k7 value the comment key, whose text is
        // quoted in the message.
        Notification n = receive(2, "type", "notification", "notifId", "t1");
        assertEquals("New comment", text(n, Notification.EXTRA_TITLE));
        assertEquals("Bob commented\"Nice one\" on your topic", text(n, Notification.EXTRA_TEXT));
        Intent topic = opens(n);
        assertEquals(TopicDisplay.class.getName(), topic.getComponent().getClassName());
        assertEquals("t1", topic.getStringExtra("topic_key"));
        assertEquals("k7", topic.getStringExtra("comment_key"));
        // NOTIF_ID carries the id the notification was posted under.
        assertEquals(2, topic.getIntExtra("NOTIF_ID", -1));
    }

    @Test
    public void pushesWhoseDataIsGoneOrWithNoUserShowNothing() {
        put("users/me/notifications/n1", new app.web.techxee.talkmour.FirebaseData.Notification(
                "request", "Ann sent you a request", "ann", "ann", false));
        put("users/me/notifications/n2", new app.web.techxee.talkmour.FirebaseData.Notification(
                "accepted", "Ann accepted", "ann", "ann", false));
        put("users/me/notifications/t1", new app.web.techxee.talkmour.FirebaseData.Notification(
                "comment", "Bob commented", "k7", "bob", false));
        // The same kinds of entries, but with no sender user, thumbnail or comment stored, post
        // nothing.
        assertNull(receive(1, "type", "notification", "notifId", "n1"));
        assertNull(receive(1, "type", "notification", "notifId", "n2"));
        assertNull(receive(2, "type", "notification", "notifId", "t1"));
        // After signing out, deliver is used so no user is signed back in, and a message push
        // posts nothing.
        FirebaseAuth.getInstance().signOut();
        assertNull(deliver(0, "type", "message", "conv_type", "requests", "convId", "c1"));
    }
}
