/*
 * Holds a user's profile: age, status, gender, interest, name, username, a topic reference,
 * location, profile type and a token id, plus a badge number and a last-updated map. The full
 * constructor copies every argument and sets lastUpdated's timestamp to zero rather than to the
 * server placeholder, so a fresh profile is stored with zero there.
 */
package app.web.techxee.talkmour.FirebaseData;

import com.google.firebase.database.Exclude;

import java.util.HashMap;

public class Info {

    /**
     * Only badge has an initializer, so it stays -1 unless a stored value sets it; the full
     * constructor never assigns it, while age is given there.
     */
    int age, badge = -1;
    String status, gender, interested, name, username, profileType, location, tokenId;
    UserTopics topics;
    HashMap<String, Object> lastUpdated;

    public Info(){
    }

    public Info(int age, String status, String gender, String interested, String name, String username, UserTopics userTopics, String location, String profileType, String tokenId) {
        this.age = age;
        this.gender = gender;
        this.interested = interested;
        this.name = name;
        this.username = username;
        this.topics = userTopics;
        this.status = status;
        this.location = location;
        this.profileType = profileType;
        this.tokenId = tokenId;

        lastUpdated = new HashMap<>();
        lastUpdated.put("timestamp", 0);
    }

    public int getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public String getInterested() {
        return interested;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Serialised as the property "topics", from the getter name, and read back into the field of
     * the same name.
     */
    public UserTopics getTopics() {
        return topics;
    }

    public String getStatus() {
        return status;
    }

    public String getLocation() {
        return location;
    }

    public String getProfileType() {
        return profileType;
    }

    public int getBadge() {
        return badge;
    }
    public String getTokenId() {
        return tokenId;
    }

    /**
     * Excluded from stored data; unboxes the map's timestamp entry as a Long, so the entry's type
     * at call time decides whether this succeeds.
     */
    @Exclude
    public long getLastUpdatedLong()
    {
        return (long) lastUpdated.get("timestamp");
    }

    public HashMap<String, Object> getLastUpdated()
    {
        return lastUpdated;
    }
}
