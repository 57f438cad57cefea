/*
 * Holds per-user settings: an offensive-content filter flag, a show-location flag and a
 * startMessages string, all private and exposed to the mapper through getters.
 */
package app.web.techxee.talkmour.FirebaseData;

public class UserSettings {

    private boolean offensiveFilter, showLocation;
    private String startMessages;

    public UserSettings(){

    }

    public UserSettings(boolean offensiveFilter, String startMessages, boolean showLocation) {

        this.offensiveFilter = offensiveFilter;
        this.startMessages = startMessages;
        this.showLocation = showLocation;

    }

    public boolean isOffensiveFilter(){
        return offensiveFilter;
    }

    public String getStartMessages(){
        return startMessages;
    }

    /**
     * Named with get rather than is, so the mapped property is showLocation.
     */
    public boolean getShowLocation(){
        return showLocation;
    }



}
