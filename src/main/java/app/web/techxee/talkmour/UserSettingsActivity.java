/*
 * Hosts UserPreferenceFragment as the whole content area and sends the user to StartActivity when
 * nobody is signed in. The fragment gets this activity as its context before it is attached.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;

public class UserSettingsActivity extends BaseActivity  {

    static final String TAG = "UserSettingsActivityTAG";
    static final String OFFENSIVE_FILTER_KEY = "offensive_filter";
    static final String NOTIF_RINGTONE_KEY = "notif_ringtone";
    static final String SHOW_NOTIF_KEY = "show_notifs";
    static final String START_MESSAGES_KEY = "start_messages";
    static final String PROFILE_TYPE_KEY = "profile_type";
    static final String USER_KEY = "username";
    /**
     * Same string values as the fragment's constants, so both classes read and write matching
     * settings.
     */
    public final static String START_ALL = "all";
    public final static String START_NON_ANON = "non_anon";
    public final static String START_NONE = "none";
    public final static String PUBLIC_PROFILE = "public";
    public final static String PRIVATE_PROFILE = "private";


    Preference startMessagesPref;
    Preference profileTypePref;
    Preference usernamePref;
    String startMessages = START_ALL;
    boolean offensiveFilter = true;

    SharedPreferences spUserSettings;
    FirebaseAuth mAuth;
    String userId;
    String username = "";
    String profileType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is passed through setContext because the fragment's onCreateView needs it
        // before onCreatePreferences sets its fallback.
        UserPreferenceFragment userPreferenceFragment = new UserPreferenceFragment();
        userPreferenceFragment.setContext(this);
        // Replacing into android.R.id.content makes the fragment fill the window without a
        // separate layout file.
        getSupportFragmentManager().beginTransaction().replace(
                android.R.id.content,
                userPreferenceFragment)
                .commit();

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only on create, so coming back to this screen after signing
        // out also leaves it; finish drops this screen from the back stack.
        if(FirebaseAuth.getInstance().getCurrentUser()==null) {
            Intent intent = new Intent(UserSettingsActivity.this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }



}
