/*
 * Holds four counts read from the database, one getter each; the empty constructor lets the
 * database mapper create it.
 */
package app.web.techxee.talkmour.FirebaseData;

public class Badge {

    int messages, notifications, favorites, message_requests;

    public Badge(){
    }

    public int getMessages() {
        return messages;
    }

    public int getNotifications(){
        return notifications;
    }

    public int getFavorites(){
        return favorites;
    }

    public int getMessage_requests(){
        return message_requests;
    }
}
