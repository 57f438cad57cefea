/*
 * Pairs a topic id with an int topic number; Info holds one of these as its topics property.
 */
package app.web.techxee.talkmour.FirebaseData;

public class UserTopics {

    int topicNumber;
    String topicId;

    public UserTopics(String topicId, int topicNumber) {
        this.topicId = topicId;
        this.topicNumber = topicNumber;
    }

    public UserTopics() {

    }

    public String getTopicId(){
        return topicId;
    }

    public int getTopicNumber(){
        return topicNumber;
    }

}
