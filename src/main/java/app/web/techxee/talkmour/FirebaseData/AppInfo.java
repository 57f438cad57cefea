package app.web.techxee.talkmour.FirebaseData;

/**
 * Realtime Database model; the empty constructor lets the database client build it, filling fields
 * through the getters' property names.
 */
public class AppInfo {
    int version;
    String app_link;
    String update_text;

    public AppInfo(){

    }

    public int getVersion(){
        return version;
    }

    /**
     * Maps to the property "link", not "app_link", because the client names properties after
     * getters.
     */
    public String getLink(){
        return app_link;
    }

    public String getUpdate_text(){
        return update_text;
    }

}
