/*
 * Decides where a launch goes, then hosts the app's main destinations. onCreate checks for a
 * signed-in Firebase user; without one it hands off to StartActivity and finishes before any
 * layout is set. With a user it builds the tab bar from DESTINATIONS, and each selected tab calls
 * showDestination, which swaps the matching fragment into mainContainer. lastSeenRef is set once
 * in onCreate and is written by onStart and onStop to mark the user as online or away.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

/**
 * The launcher: sends a signed-out user to StartActivity, otherwise shows one destination at a
 * time, chosen from the tab bar at the bottom. While it is started the user's lastSeen holds 1
 * (online); when it stops, the time.
 */
public class MainActivity extends BaseActivity {

    static final String TAG = "MainActivityTAG";
    /**
     * Labels in tab order. Each label's index must match its case in showDestination, so
     * reordering them here means reordering the switch too.
     */
    private static final String[] DESTINATIONS = {"Topics", "Messages", "Notifications", "Search",
            "Settings", "Requests", "Sent"};
    // The signed-in user's lastSeen; null when onCreate sent a signed-out user to StartActivity.
    private DatabaseReference lastSeenRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(MainActivity.this, StartActivity.class));
            // finish removes this screen from the back stack, so Back from StartActivity does not
            // return to an empty launcher.
            finish();
            return;
        }
        // getCurrentUser is non-null here because of the check above.
        lastSeenRef = FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("lastSeen");
        setContentView(R.layout.activity_main);

        TabLayout navigationTabs = findViewById(R.id.navigationTabs);
        for (String destination : DESTINATIONS) {
            navigationTabs.addTab(navigationTabs.newTab().setText(destination));
        }
        navigationTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showDestination(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // On a fresh start the first tab, Topics, is shown. After recreation the fragment manager
        // restores the previous fragment itself, so replacing it again is skipped.
        if (savedInstanceState == null) {
            showDestination(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (lastSeenRef != null) {
            lastSeenRef.setValue(1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lastSeenRef != null) {
            // ServerValue.TIMESTAMP is filled in by the database server as milliseconds since the
            // epoch, so the stored time does not depend on the device clock.
            lastSeenRef.setValue(ServerValue.TIMESTAMP);
        }
    }

    /**
     * The Settings tab's Preferences button: opens the user's preferences.
     */
    public void openPreferences(View view) {
        startActivity(new Intent(this, UserSettingsActivity.class));
    }

    /**
     * Replaces the content with the destination at the given tab position.
     */
    void showDestination(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                MainMessagesFragment messagesFragment = new MainMessagesFragment();
                // The messages fragment is handed this activity before the transaction attaches
                // it.
                messagesFragment.setContext(this);
                fragment = messagesFragment;
                break;
            case 2:
                fragment = new NotificationsFragment();
                break;
            case 3:
                fragment = new SearchFragment();
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
            case 5:
                fragment = new FriendRequestsFragment();
                break;
            case 6:
                fragment = new SentRequestsFragment();
                break;
            default:
                // The default case covers 0 and any position outside 1 to 6, so an unexpected
                // position still shows Topics.
                fragment = new TopicsFragment();
        }
        // replace removes whatever fragment held mainContainer, so only one destination is live at
        // a time. commit applies the change asynchronously.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment).commit();
    }
}
