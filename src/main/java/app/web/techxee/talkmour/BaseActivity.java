package app.web.techxee.talkmour;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the app's screens; everything they call comes from AppCompatActivity.
 */
public class BaseActivity extends AppCompatActivity {
}
