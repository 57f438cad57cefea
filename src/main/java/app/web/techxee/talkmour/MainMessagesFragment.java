/*
 * Hosts a two-tab pager of accepted messages and message requests, and keeps the tab badges in
 * step with per-user counters stored in the Realtime Database under badges/<uid>. onCreateView
 * builds the pager and zeroes the "messages" counter for the tab shown first. It also zeroes the
 * counter that belongs to whichever tab the user selects. A value listener on the same badges node
 * redraws both tab badges on each change, so a zero written by removeBadge comes back through that
 * listener and clears the badge. The view also cancels the message notification, using the context
 * stored by setContext.
 */
package app.web.techxee.talkmour;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.web.techxee.talkmour.FirebaseData.Badge;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class MainMessagesFragment extends Fragment {

    public static final String TAG = "MainMessagesFragmentTAG";

    Context mContext;

    FirebaseAuth mAuth = FirebaseAuth.getInstance();

    /**
     * cancelNotification needs the context, so this must be called before the view is created.
     */
    public void setContext(Context context){

        mContext = context;

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_messages, container,false);

        ViewPager viewPager = view.findViewById(R.id.viewpager);

        setupViewPager(viewPager);

        TabLayout tabLayout = view.findViewById(R.id.result_tabs);

        // Tab 0 is already open when the view appears and no selection event fires for it, so its
        // counter is cleared here.
        removeBadge("messages");

        tabLayout.setupWithViewPager(viewPager);


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();


                // Positions follow the order of the addFragment calls in setupViewPager: 0 is
                // MessagesFragment and 1 is MessageRequestsFragment. Reselecting a tab does
                // nothing, because only onTabSelected clears a counter.
                if (position == 0){

                    removeBadge("messages");

                }else if (position == 1){

                    removeBadge("message_requests");

                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // Fires once with the current badges/<uid> value and again on every change. A missing node
        // deserializes to null, which leaves the tab badges untouched.
        FirebaseDatabase.getInstance().getReference().child("badges").child(mAuth.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Badge badge = dataSnapshot.getValue(Badge.class);


                if (badge != null){

                    Log.d(TAG, "Badge value: " +
                            "messages:" + badge.getMessages() +
                            " notifications: " + badge.getNotifications() +
                            " favorites: " + badge.getFavorites() +
                            " message_requests: " + badge.getMessage_requests() );

                    //Tab badges
                    BadgeDrawable messagesBadge = tabLayout.getTabAt(0).getOrCreateBadge();
                    BadgeDrawable requestsBadge = tabLayout.getTabAt(1).getOrCreateBadge();


                    // Both badges are created first, and a count of zero or below then removes the
                    // one just created. Example: messages = 3 and message_requests = 0 shows "3"
                    // on tab 0 and no badge on tab 1.
                    if (badge.getMessages() > 0){

                        messagesBadge.setVisible(true);
                        messagesBadge.setNumber(badge.getMessages());

                    }else {

                        tabLayout.getTabAt(0).removeBadge();

                    }

                    if (badge.getMessage_requests() > 0){

                        requestsBadge.setVisible(true);
                        requestsBadge.setNumber(badge.getMessage_requests());

                    }else {

                        tabLayout.getTabAt(1).removeBadge();

                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // Failures here, such as a context never set through setContext, are logged and do not
        // stop the view being returned.
        try {

            cancelNotification();

        }catch (Exception e){
            e.printStackTrace();
        }


        return view;


    }


    //Remove Badge

    public void removeBadge(String id){

        // Without a signed-in user there is no badges/<uid> path, so nothing is written. Setting
        // the child to 0 makes the badges listener in onCreateView remove that tab's badge.
        if (mAuth.getUid() != null){

            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("badges")
                    .child(mAuth.getUid())
                    .child(id)
                    .setValue(0)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    });

        }

    }


    /**
     * Cancels only the notification posted with MESSAGE_NOTIF_ID; others stay.
     */
    public void cancelNotification() {

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(FirebaseNotificationsService.MESSAGE_NOTIF_ID);

    }


    private void setupViewPager(ViewPager viewPager) {

        Adapter adapter = new Adapter(getChildFragmentManager());

        adapter.addFragment(new MessagesFragment(), "My Messages");
        adapter.addFragment(new MessageRequestsFragment(), "Message Requests");

        viewPager.setAdapter(adapter);
    }


    /**
     * Pager adapter backed by two parallel lists. addFragment appends a page and its title at the
     * same index, so getItem and getPageTitle for one position describe the same page. getCount
     * reads the list size, which is why setupViewPager adds both pages before calling setAdapter.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();


        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }


        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }


    }




}
