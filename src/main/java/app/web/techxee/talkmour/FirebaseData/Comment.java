/*
 * Holds one comment's text, author uid, reply value and a creation-time map supplied by the
 * caller; unlike the sibling classes, it does not stamp the time itself.
 */
package app.web.techxee.talkmour.FirebaseData;

import com.google.firebase.database.Exclude;

import java.util.HashMap;

public class Comment {

    String text;
    String uid;
    String reply;
    HashMap<String, Object> timestampCreated;

    public Comment(String text, String uid, String reply, HashMap<String, Object> timestampCreated) {
        this.text = text;
        this.uid = uid;
        this.reply = reply;
        this.timestampCreated = timestampCreated;
    }

    public Comment() {
    }

    public String getText() {
        return text;
    }

    public String getUid() {
        return uid;
    }

    public String getReply() {
        return reply;
    }

    /**
     * Excluded from stored data; the map's "timestamp" entry must already hold a Long, or the
     * unboxing cast fails.
     */
    @Exclude
    public long getTimestampCreatedLong() {
        return (long) timestampCreated.get("timestamp");
    }

    public HashMap<String, Object> getTimestampCreated() {
        return timestampCreated;
    }
}
