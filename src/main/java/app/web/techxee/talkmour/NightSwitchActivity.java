/*
 * Applies a night-mode choice passed in its intent, then hands straight over to MainActivity. A
 * true dark_mode_setting extra means follow the system and overrides dark_mode; otherwise
 * dark_mode picks forced night or forced day. Both extras default to false, so an intent without
 * them forces day mode.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class NightSwitchActivity extends AppCompatActivity {
    private static final String TAG = "NightSwitchActivityTAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_switch);

        Log.d(TAG, "night switch activity opened");

        boolean newDarkMode = getIntent().getBooleanExtra("dark_mode", false);
        boolean isSystemEnabled = getIntent().getBooleanExtra("dark_mode_setting", false);

        if (isSystemEnabled) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            startActivity(new Intent(NightSwitchActivity.this, MainActivity.class));
            finish();
            return;
        }
        if (newDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // finish removes this activity, so going back does not return to it.
        startActivity(new Intent(NightSwitchActivity.this, MainActivity.class));
        finish();
    }
}
