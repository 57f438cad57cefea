package app.web.techxee.talkmour.FirebaseData;

/**
 * Realtime Database model; the empty constructor lets the database client build it, filling fields
 * through the getters' property names.
 */
public class AppInfo {
    int version;
    String link;
    String update_text;

    public AppInfo(){

    }

    public int getVersion(){
        return version;
    }

    /**
     * Maps to the property "link", which the client fills through the field of the same name.
     */
    public String getLink(){
        return link;
    }

    public String getUpdate_text(){
        return update_text;
    }

}
