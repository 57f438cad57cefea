/*
 * Records a blocked user by one value only, the time blocking began, which the database server
 * fills in on write.
 */
package app.web.techxee.talkmour.FirebaseData;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;

public class BlockedUsers {

    HashMap<String, Object> since;

    public BlockedUsers() {
        this.since = new HashMap<>();
        since.put("timestamp", ServerValue.TIMESTAMP);
    }

    /**
     * Excluded from stored data; the unboxing cast works only after a read, once the timestamp
     * placeholder has become a Long.
     */
    @Exclude
    public long getSinceLong() {
        return (long)since.get("timestamp");
    }

    public HashMap<String, Object> getSince() {
        return since;
    }
}
