/*
 * Robolectric tests that drive the profile editor through its buttons, then check what it writes
 * under users/me, which toast it shows and whether it closes. Before each test, "me" is signed in
 * and stored. A test seeds any data it needs before open(), so the screen sees it when it loads.
 * Saving always goes through save(), which clicks the save button and then accepts the
 * confirmation dialog. The location tests swap Geocoder for KnownPlace and give the GPS provider a
 * ready last fix, so no real service or wait is involved.
 */
package app.web.techxee.talkmour;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends TestSupport {
    /**
     * One day in milliseconds (86,400,000). The last factor is a long, so the product is computed
     * as a long. It is used to back-date the last update.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void user() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
    }

    /**
     * Save needs two steps: the button raises a confirmation dialog, and only its positive button
     * commits. The method idles last, so callers can read the stored values at once.
     */
    private static void save(EditProfileActivity edit) {
        click(edit.saveBtn);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A missing LOC_KEY reads as false, so false means either never set or cleared.
     */
    private static boolean locationPref() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(EditProfileActivity.LOC_KEY, false);
    }

    @Test
    public void pickAgeAndGenderAndSaveThenTheNextSaveWaitsSevenDays() {
        // A last update eight days ago lets the first save through.
        put("users/me/info/lastUpdated/timestamp", System.currentTimeMillis() - 8 * DAY);
        EditProfileActivity edit = open(EditProfileActivity.class);
        click(edit.btn26);
        click(edit.femaleBtn);
        save(edit);
        assertEquals(26L, read("users/me/info/age"));
        assertEquals("female", read("users/me/info/gender"));
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());

        EditProfileActivity again = open(EditProfileActivity.class);
        click(again.btn15);
        click(again.maleBtn);
        save(again);
        // The first save has just stamped a fresh update time, so the second save is refused with
        // a six-day wait. The refused save leaves the stored age and gender as they were, and the
        // screen stays open.
        assertEquals("The bio can only be updated after 6 days", ShadowToast.getTextOfLatestToast());
        assertEquals(26L, read("users/me/info/age"));
        assertEquals("female", read("users/me/info/gender"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void saveAnAgeAloneKeepsTheStoredGender() {
        EditProfileActivity edit = open(EditProfileActivity.class);
        click(edit.btn26);
        save(edit);
        assertEquals(26L, read("users/me/info/age"));
        // Only an age was picked, so the gender stays "male", the value stored for "me" before the
        // test.
        assertEquals("male", read("users/me/info/gender"));
    }

    @Test
    public void noStoredAgeOrGenderStillSavesAPickedAge() {
        put("users/me/info/age", null);
        put("users/me/info/gender", null);
        EditProfileActivity edit = open(EditProfileActivity.class);
        click(edit.btn26);
        save(edit);
        assertEquals(26L, read("users/me/info/age"));
        // With no stored gender and none picked, the save writes "not set" rather than leaving the
        // field empty.
        assertEquals("not set", read("users/me/info/gender"));
    }

    /** The place name service's answer for any position. */
    @Implements(Geocoder.class)
    public static class KnownPlace {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAdminArea("Lagos");
            address.setCountryName("Nigeria");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = KnownPlace.class)
    public void showLocationNeedsPermissionThenWritesTheAddress() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and a last known fix at 6.5, 3.25 is set, so the screen gets a position
        // straight from getLastKnownLocation.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(6.5);
        fix.setLongitude(3.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        EditProfileActivity edit = open(EditProfileActivity.class);
        Button location = edit.locationBtn;
        click(location);
        // Without location permission, the first click only shows a toast: no address is written
        // and the preference stays false.
        assertEquals("Please provide the required permission", ShadowToast.getTextOfLatestToast());
        assertNull(read("users/me/info/address"));
        assertFalse(locationPref());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(location);
        assertEquals(true, read("users/me/settings/showLocation"));
        Map<?, ?> stored = (Map<?, ?>) read("users/me/info/address");
        assertEquals("3.25", stored.get("longitude"));
        // Coordinates are stored as strings, under the keys spelled as shown. The place name joins
        // admin area and country with ", ".
        assertEquals("6.5", stored.get("lattitude"));
        assertEquals("Lagos, Nigeria", read("users/me/info/location"));
        assertEquals("Lagos, Nigeria", edit.locationTv.getText().toString());
        assertTrue(locationPref());
        assertEquals("Hide location", location.getText().toString());
        // No location listener is left registered once the position has been handled.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void hideLocationKeepsTheAddress() {
        // Seeds the "shown" state in both the database and LOC_KEY. The button opens as "Hide
        // location", and one click turns both off while keeping the stored place name.
        put("users/me/settings/showLocation", true);
        put("users/me/info/location", "Lagos, Nigeria");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(EditProfileActivity.LOC_KEY, true).commit();
        EditProfileActivity edit = open(EditProfileActivity.class);
        assertEquals("Hide location", edit.locationBtn.getText().toString());
        click(edit.locationBtn);
        assertEquals(false, read("users/me/settings/showLocation"));
        assertEquals("Lagos, Nigeria", read("users/me/info/location"));
        assertFalse(locationPref());
        assertEquals("Show location", edit.locationBtn.getText().toString());
    }
}
