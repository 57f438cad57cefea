/*
 * Wraps a single uid, set by the one-argument constructor.
 */
package app.web.techxee.talkmour.FirebaseData;

public class Usernames {

    String uid;

    public Usernames(){
    }

    public Usernames(String uid) {
        this.uid = uid;
    }

    public String getUid(){
        return uid;
    }
}
