package app.web.techxee.talkmour.FirebaseData;

/**
 * A user's last known position, stored under users/{uid}/info/address. Both values are kept as
 * strings, under the keys named in FirebaseValues.Info.Address ("longitude", "lattitude").
 */
public class MyAddress {

    String longitude;
    String lattitude;

    public MyAddress() {
    }

    public MyAddress(String longitude, String lattitude) {
        this.longitude = longitude;
        this.lattitude = lattitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLattitude() {
        return lattitude;
    }
}
