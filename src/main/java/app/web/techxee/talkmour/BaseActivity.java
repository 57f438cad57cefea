package app.web.techxee.talkmour;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Common parent of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Requests the given permissions with request code 99 when any of them is missing.
     */
    public void askPermissions(Context context, String... permissions) {
        if (!Values.hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 99);
        }
    }
}
