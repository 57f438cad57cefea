/*
 * Tests for UserSettingsActivity and its UserPreferenceFragment. Changing each preference writes
 * its value under users/me and updates its summary. The dark mode switch and NightSwitchActivity
 * set AppCompat's default night mode, delete account signs out, and share builds a chooser. A
 * screen that is closed or opened while signed out must neither write into nor follow another
 * user's data. Because night mode lives in AppCompat statics, forgetNightMode() resets them around
 * every test. The screen field keeps the activity so started() can read the intents it fires.
 */
package app.web.techxee.talkmour;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;

import static org.junit.Assert.*;

public class PreferencesTest extends TestSupport {

    private UserSettingsActivity screen;

    /** AppCompat keeps the night mode and the screens it recreates on a change in statics that outlive a test. */
    @Before
    @After
    public void forgetNightMode() throws ReflectiveOperationException {
        // Reflection reaches the private statics by name. A renamed field would throw and fail
        // every test in this class. The static field is written with a null target.
        Field mode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
        mode.setAccessible(true);
        mode.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // Clearing the saved delegates stops a later night mode change from recreating screens
        // left over from earlier tests.
        Field screens = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        screens.setAccessible(true);
        ((Collection<?>) screens.get(null)).clear();
    }

    private UserPreferenceFragment prefs() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        screen = open(UserSettingsActivity.class);
        // The fragment is looked up in android.R.id.content, so the activity is expected to put it
        // there.
        return (UserPreferenceFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * T is inferred from the caller's variable. A mismatched type fails with ClassCastException at
     * that assignment.
     */
    private static <T extends Preference> T pref(UserPreferenceFragment f, String key) {
        return f.findPreference(key);
    }

    @Test
    public void startMessagesWritesTheSettingAndItsSummary() {
        UserPreferenceFragment f = prefs();
        ListPreference start = pref(f, "start_messages");
        // The summary shows a label, while the database keeps the raw value: "none" reads "No one"
        // and "non_anon" reads "Only non-anonymous users".
        assertEquals("Everyone", start.getSummary().toString());
        start.setValue("none");
        idle();
        assertEquals("none", read("users/me/settings/startMessages"));
        assertEquals("No one", start.getSummary().toString());
        start.setValue("non_anon");
        idle();
        assertEquals("non_anon", read("users/me/settings/startMessages"));
        assertEquals("Only non-anonymous users", start.getSummary().toString());
    }

    @Test
    public void filterNameAndProfileTypeAreWritten() {
        UserPreferenceFragment f = prefs();
        assertEquals("Me", pref(f, "username").getSummary().toString());
        assertEquals("public", pref(f, "profile_type").getSummary().toString());

        // One click is expected to leave the filter false, so it starts on.
        pref(f, "offensive_filter").performClick();
        idle();
        assertEquals(false, read("users/me/settings/offensiveFilter"));

        ((EditTextPreference) pref(f, "username")).setText("Mo");
        idle();
        assertEquals("Mo", read("users/me/info/name"));
        assertEquals("Mo", pref(f, "username").getSummary().toString());

        ((ListPreference) pref(f, "profile_type")).setValue("Private");
        idle();
        assertEquals("private", read("users/me/info/profileType"));
        assertEquals("private", pref(f, "profile_type").getSummary().toString());
    }

    @Test
    public void darkModeSwitchSetsTheNightMode() {
        UserPreferenceFragment f = prefs();
        // The two clicks alternate: the first gives MODE_NIGHT_YES, the second MODE_NIGHT_NO.
        pref(f, "dark_mode").performClick();
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        pref(f, "dark_mode").performClick();
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void deleteAccountSignsOutAndGoesToStart() {
        UserPreferenceFragment f = prefs();
        // Deleting asks for confirmation, and only the positive button signs out and opens
        // StartActivity.
        pref(f, "delete_account").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(StartActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void shareAppAndEditProfile() {
        UserPreferenceFragment f = prefs();
        pref(f, "share_app").performClick();
        Intent chooser = started(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must end with the app's store page address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=app.web.techxee.talkmour"));

        click(f.editProfileBtn);
        Intent edit = started(screen);
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the signed-in uid under "UID".
        assertEquals("me", edit.getStringExtra("UID"));
    }

    @Test
    public void signedOutOrClosedScreensNeitherWriteNorHearOtherUsers() {
        // Signed out, the screen sends the user to StartActivity, then is torn down.
        ActivityController<UserSettingsActivity> signedOut = controller(UserSettingsActivity.class, null);
        assertEquals(StartActivity.class.getName(), started(signedOut.get()).getComponent().getClassName());
        signedOut.pause().stop().destroy();
        signInAs("me");
        addUser("me", "Me", "all", "public");
        // A screen opened as "me" is destroyed before "bob" signs in. Afterwards me's name must
        // stay "Me", and changing it must not reach bob's name.
        controller(UserSettingsActivity.class, null).pause().stop().destroy();
        signInAs("bob");
        addUser("bob", "Bob", "all", "public");
        open(UserSettingsActivity.class);
        assertEquals("Me", read("users/me/info/name"));
        put("users/me/info/name", "Mo");
        assertEquals("Bob", read("users/bob/info/name"));
    }

    private static void nightSwitch(boolean dark, boolean system) {
        // The two extras choose the mode. The activity finishes at once and starts MainActivity,
        // and the controller is destroyed so it does not linger into the next call.
        ActivityController<NightSwitchActivity> c = controller(NightSwitchActivity.class, intent(NightSwitchActivity.class)
                .putExtra("dark_mode", dark).putExtra("dark_mode_setting", system));
        assertTrue(c.get().isFinishing());
        assertEquals(MainActivity.class.getName(), started(c.get()).getComponent().getClassName());
        c.destroy();
    }

    @Test
    public void nightSwitchAppliesTheChoiceAndOpensMain() {
        nightSwitch(true, false);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        nightSwitch(false, false);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        nightSwitch(true, true);
        // When dark_mode_setting is true, the mode follows the system even though dark_mode is
        // true.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }
}
