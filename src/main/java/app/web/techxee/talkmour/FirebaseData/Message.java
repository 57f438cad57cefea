/*
 * Holds one message's text, type and sender id; the empty constructor serves the database mapper,
 * and the other sets all three fields.
 */
package app.web.techxee.talkmour.FirebaseData;

public class Message {

    String text;
    String type;
    String from;

    public Message(){

    }

    public Message(String text, String type, String from) {
        this.text = text;
        this.type = type;
        this.from = from;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }
}
