package app.web.techxee.talkmour;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The launcher: sends a signed-out user to StartActivity, otherwise shows one destination at a
 * time, chosen from the tab bar at the bottom.
 */
public class MainActivity extends BaseActivity {

    static final String TAG = "MainActivityTAG";
    private static final String[] DESTINATIONS = {"Topics", "Messages", "Notifications", "Search",
            "Settings", "Requests", "Sent"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(MainActivity.this, StartActivity.class));
            finish();
            return;
        }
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
        if (savedInstanceState == null) {
            showDestination(0);
        }
    }

    /**
     * Replaces the content with the destination at the given tab position.
     */
    void showDestination(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                MainMessagesFragment messagesFragment = new MainMessagesFragment();
                messagesFragment.newInstance(this);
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
                fragment = new TopicsFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment).commit();
    }
}
