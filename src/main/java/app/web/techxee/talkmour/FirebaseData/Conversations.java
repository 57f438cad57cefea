/*
 * Describes one conversation entry: a message text, a seen flag, the sender, a topic, the other
 * participant, and accept and secret flags. The full constructor stamps the creation time with the
 * server timestamp placeholder, which the database replaces with the write time in milliseconds;
 * getTimestampCreatedLong reads that value back after a load.
 */
package app.web.techxee.talkmour.FirebaseData;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;

public class Conversations {

    String message;
    Boolean seen;
    String senderId;
    String topicId;
    String conversationWith;
    boolean accept;
    boolean secret;
    HashMap<String, Object> timestampCreated;

    public Conversations(){
    }

    /**
     * The argument order differs from the field order: senderId comes after accept, so callers
     * must pass it sixth.
     */
    public Conversations(String message, Boolean seen, String topicId, String conversationWith, boolean accept, String senderId, boolean secret) {
        this.message = message;
        this.seen = seen;
        this.topicId = topicId;
        this.conversationWith = conversationWith;
        this.accept = accept;
        this.senderId = senderId;
        this.secret = secret;
        this.timestampCreated = new HashMap<>();
        timestampCreated.put("timestamp", ServerValue.TIMESTAMP);
    }

    public String getMessage(){
        return message;
    }

    public Boolean isSeen(){
        return seen;
    }

    public String getSenderId(){return senderId;}

    public String getConversationWith(){
        return conversationWith;
    }

    public String getTopicId(){
        return topicId;
    }

    public boolean isAccept(){
        return accept;
    }

    public boolean isSecret() {
        return secret;
    }

    /**
     * Excluded so the mapper does not store a second timestamp property next to timestampCreated.
     */
    @Exclude
    public long getTimestampCreatedLong()
    {
        return (long)timestampCreated.get("timestamp");
    }

    public HashMap<String, Object> getTimestampCreated()
    {
        return timestampCreated;
    }

}
