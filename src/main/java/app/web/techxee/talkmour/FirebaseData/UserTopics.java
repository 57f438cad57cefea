package app.web.techxee.talkmour.FirebaseData;

public class UserTopics {

    int topicNumber;
    String topicId;

    /**
     * topicId is not assigned here, so instances built this way have a null topicId.
     */
    public UserTopics(String topicId, int topicNumber) {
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
