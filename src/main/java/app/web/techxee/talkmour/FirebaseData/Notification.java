/*
 * Holds one notification: a type, a text, an id, a user id, a seen flag, and a creation time that
 * the full constructor sets to the server timestamp placeholder for the database to resolve on
 * write.
 */
package app.web.techxee.talkmour.FirebaseData;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;

public class Notification {

    String type, text, id, userId;
    boolean seen;
    HashMap<String, Object> timestampCreated;




    public Notification(){

    }

    /**
     * Arguments are stored as given, nulls included; nothing here checks them.
     */
    public Notification(String type, String text, String id, String userId, boolean seen) {
        this.type = type;
        this.text = text;
        this.id = id;
        this.seen = seen;
        this.timestampCreated = new HashMap<>();
        timestampCreated.put("timestamp", ServerValue.TIMESTAMP);
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }

    public boolean isSeen(){
        return seen;
    }

    public String getUserId(){
        return userId;
    }

    /**
     * Excluded from stored data; works only after a read, once the placeholder entry has become a
     * Long.
     */
    @Exclude
    public long getTimestampCreatedLong() {
        return (long) timestampCreated.get("timestamp");
    }

    public HashMap<String, Object> getTimestampCreated() {
        return timestampCreated;
    }
}
