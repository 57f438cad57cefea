/*
 * Holds a posted topic: its text, author uid, type, secret and offensive flags, like, dislike and
 * comment counts, and a creation time. The full constructor takes the counts as given and stamps
 * the creation time with the server timestamp placeholder; getTimestampCreatedLong reads the
 * resolved value back after a load.
 */
package app.web.techxee.talkmour.FirebaseData;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;

public class Topics {


    String text, uid, type;
    boolean secret, offensive;
    int likes, dislikes, comments;
    /**
     * Unlike the other fields, this one is private, so it reaches stored data only through its
     * public getter.
     */
    private HashMap<String, Object> timestampCreated;

    public Topics(String text, int likes, int dislikes, int comments, boolean secret, String uid, boolean offensive, String type) {
        this.text = text;
        this.likes = likes;
        this.dislikes = dislikes;
        this.comments = comments;
        this.secret = secret;
        this.uid = uid;
        this.offensive = offensive;
        this.type = type;
        timestampCreated = new HashMap<>();
        timestampCreated.put("timestamp", ServerValue.TIMESTAMP);
    }

    public Topics() {

    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    /**
     * The count getters box the int fields into Integer, so they never return null; with the empty
     * constructor they return zero.
     */
    public Integer getLikes() {
        return likes;
    }

    public Integer getComments() {
        return comments;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public boolean isSecret() {
        return secret;
    }

    public boolean isOffensive() {
        return offensive;
    }

    public String getUid() {
        return uid;
    }

    public HashMap<String, Object> getTimestampCreated()
    {
        return timestampCreated;
    }
    @Exclude
    public long getTimestampCreatedLong() {
        return (long) timestampCreated.get("timestamp");
    }
}
