/*
 * Marks a friend relation whose only data is its creation time, set by the constructor to the
 * server timestamp placeholder.
 */
package app.web.techxee.talkmour.FirebaseData;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;

public class Friends {

    HashMap<String, Object> timestampCreated;



    public Friends() {

        this.timestampCreated = new HashMap<>();
        timestampCreated.put("timestamp", ServerValue.TIMESTAMP);
    }

    /**
     * Excluded from stored data; gives the resolved millisecond value only once the record has
     * been read back.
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
