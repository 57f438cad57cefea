/*
 * Signs a new visitor in anonymously under the chosen username and creates that user's records. A
 * button click passes the trimmed text to signIn, which rejects an empty name and disables the
 * button while Firebase sign-in runs. On success, createUser writes the user's info, the username
 * index entry, the timezone and the settings. Only the success of the settings write opens
 * MainActivity and finishes this screen.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.FirebaseData.UserSettings;
import app.web.techxee.talkmour.FirebaseData.Usernames;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.TimeZone;

/**
 * The signed-out screen: a username and a button. Signing in makes a new user, writes the nodes
 * that the other screens read (info, usernames, timezone, settings), then opens MainActivity.
 */
public class StartActivity extends AppCompatActivity {

    static final String TAG = "StartActivityTAG";

    EditText usernameEt;
    Button startBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        usernameEt = findViewById(R.id.usernameEt);
        startBtn = findViewById(R.id.startBtn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(usernameEt.getText().toString().trim());
            }
        });
    }

    private void signIn(final String username) {
        if (username.isEmpty()) {
            Toast.makeText(this, "Please enter a username", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the button keeps repeated taps from starting several sign-ins. Only the
        // failure path turns it back on.
        startBtn.setEnabled(false);
        FirebaseAuth.getInstance().signInAnonymously().addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                // The uid of the new anonymous account is the key for every record that createUser
                // writes.
                createUser(authResult.getUser().getUid(), username);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                startBtn.setEnabled(true);
                Toast.makeText(StartActivity.this, "Sign in failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createUser(String uid, String username) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        DatabaseReference user = root.child("users").child(uid);
        // The username is passed twice to Info; the profile visibility comes from
        // UserSettingsActivity.PUBLIC_PROFILE.
        user.child("info").setValue(new Info(0, "", "not set", "not set", username, username,
                null, "", UserSettingsActivity.PUBLIC_PROFILE, null));
        // The usernames index maps Values.encodeString of the name back to this uid.
        root.child("usernames").child(Values.encodeString(username)).setValue(new Usernames(uid));
        // The device's time zone ID, such as Europe/London, is stored as text.
        user.child("timezone").setValue(TimeZone.getDefault().getID());
        // Only this last write has a success listener, so the earlier writes are not awaited. If
        // this write fails, the screen stays with its button disabled.
        user.child("settings").setValue(new UserSettings(true, UserSettingsActivity.START_ALL, false))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        startActivity(new Intent(StartActivity.this, MainActivity.class));
                        finish();
                    }
                });
    }
}
