/*
 * Lists the topics stored near the signed-in user, within a radius the user picks on a seek bar.
 * onCreateView wires the views and calls loadNearTopics. That method listens to the user's saved
 * address and, on each value, starts a GeoFire query centred on it. displayNearTopics then reads
 * each topic key that enters the circle and prepends it to locTopics and locTopicId, the two lists
 * TopicsListAdapter is built over. A StatesRecyclerViewAdapter switches between loading, empty,
 * error and normal views, driven by the query callbacks and a connection listener, and releasing
 * the seek bar reruns the whole load with the new radius.
 */
package app.web.techxee.talkmour;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.techxee.talkmour.Adapters.TopicsListAdapter;
import app.web.techxee.talkmour.FirebaseData.MyAddress;
import app.web.techxee.talkmour.FirebaseData.Topics;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;
import com.xw.repo.BubbleSeekBar;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

public class NearTopicsFragment extends Fragment {
    private static final String TAG = "NearTopicsFragmentTAG";

    ShimmerRecyclerView mTopicsRecyclerView;
    SwipeRefreshLayout swipeRefTopic;
    StatesRecyclerViewAdapter statesRecyclerViewAdapter;
    BubbleSeekBar rangeSb;
    LinearLayoutManager layoutManager;
    LocationSettingsRequest.Builder builder;
    LinearLayout allowLayout;

    /**
     * Parallel lists: the topic at index i belongs to the key at index i, so every clear and
     * insert touches both in the same way.
     */
    ArrayList<Object> locTopics = new ArrayList<>();
    ArrayList<String> locTopicId = new ArrayList<>();
    TopicsListAdapter locTopicsListAdapter;
    /**
     * Search radius handed to GeoFire, which reads it in kilometres; 100.0 matches the lowest seek
     * bar label, and getProgressOnFinally overwrites it with each final progress.
     */
    Double locRadius = 100.0;

    FirebaseAuth mAuth;
    GeoFire locGeoFire;
    /**
     * Kept so that the next address value can detach this query's listeners before a new query
     * starts.
     */
    GeoQuery locQuery;
    /**
     * The address listener, removed before a new one is added.
     */
    ValueEventListener addressListener;
    Context ctx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_near_topics, container, false);

        layoutManager = new LinearLayoutManager(getActivity());
        mTopicsRecyclerView = rootView.findViewById(R.id.topicsRv);
        swipeRefTopic = rootView.findViewById(R.id.swipeRefTopicLayout);
        rangeSb = rootView.findViewById(R.id.rangeSB);
        mAuth = FirebaseAuth.getInstance();

        // The three state views are inflated against the recycler view for its layout params but
        // not attached; StatesRecyclerViewAdapter shows whichever one matches its current state.
        View loadingView = getLayoutInflater().inflate(R.layout.rv_loading, mTopicsRecyclerView, false);
        View emptyView = getLayoutInflater().inflate(R.layout.rv_empty, mTopicsRecyclerView, false);
        ((TextView) emptyView.findViewById(R.id.emptyTv)).setText("There are no topics here, Try increasing your search radius");
        View errorView = getLayoutInflater().inflate(R.layout.rv_error, mTopicsRecyclerView, false);
        Button retryButton = errorView.findViewById(R.id.retry_button);

        // Database callbacks are delivered on the main thread after onCreateView returns, so
        // statesRecyclerViewAdapter, assigned below, is set by the time the disconnected branch
        // uses it.
        initConnectionCheck();

        // Retry reruns the load with the last radius the seek bar settled on.
        retryButton.setOnClickListener(view -> {
            loadNearTopics(locRadius);
        });

        locTopicsListAdapter = new TopicsListAdapter(getActivity(), locTopics, locTopicId);

        mTopicsRecyclerView.setLayoutManager(layoutManager);

        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(locTopicsListAdapter, loadingView, emptyView, errorView);
        mTopicsRecyclerView.setAdapter(statesRecyclerViewAdapter);
        // The shimmer placeholder stays until a key enters, the query reports ready, or the
        // address turns out to be missing.
        mTopicsRecyclerView.showShimmerAdapter();

        // Only sections 0, 2 and 4 get labels (100, 300 and 500 km); clearing the array first
        // leaves sections 1 and 3 without text.
        rangeSb.setCustomSectionTextArray((sectionCount, array) -> {
            array.clear();
            array.put(0,"100 km");
            array.put(2,"300 km");
            array.put(4,"500 km");
            return array;
        });

        allowLayout = rootView.findViewById(R.id.allowLayout);
        FancyButton allowBtn = allowLayout.findViewById(R.id.allowBtn);

        final String[] permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        // The prompt is shown when Values.hasPermissions returns false for this pair; a granted
        // result, a ready query or a lost connection hides it again.
        if (!Values.hasPermissions(getContext(), permissions)) {
            allowLayout.setVisibility(View.VISIBLE);
        }

        allowBtn.setOnClickListener(view -> {
            Log.d(TAG, "getActivity(): " + getActivity());
            // Calling requestPermissions on the fragment routes the answer back to this fragment's
            // onRequestPermissionsResult, where request code 1 is the case handled.
            requestPermissions(permissions, 1);
        });

        rangeSb.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // Colour bands of 100: progress 250, for example, fails the first two tests and
                // picks colorPrimaryDark, and anything above 400 uses headingColor.
                int colorChange = 0;
                if (progress <= 100) {
                    colorChange = ContextCompat.getColor(getActivity(), R.color.textColor2);
                } else if (progress <= 200) {
                    colorChange = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
                } else if (progress <= 300) {
                    colorChange = ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark);
                } else if (progress <= 400) {
                    colorChange = ContextCompat.getColor(getActivity(), R.color.colorAccent);
                } else {
                    colorChange = ContextCompat.getColor(getActivity(), R.color.headingColor);
                }

                // One colour goes to the filled track, the thumb and the bubble, so all three
                // change together while dragging.
                bubbleSeekBar.setSecondTrackColor(colorChange);
                bubbleSeekBar.setThumbColor(colorChange);
                bubbleSeekBar.setBubbleColor(colorChange);
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // A progress of 300 becomes a radius of 300.0.
                locRadius = (double) progress;
                // Only the final progress triggers a reload, so dragging does not start a query
                // for every value passed on the way.
                loadNearTopics(locRadius);
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }
        });

        // The first load uses the default radius of 100.0 before the seek bar is touched.
        loadNearTopics(locRadius);

        return rootView;
    }

    /**
     * Each call replaces the value listener on the address node, so a later change of address
     * re-runs the query for the radius chosen last.
     */
    public void loadNearTopics(Double locRadius) {
        // A value listener fires once with the current address and again on every later change,
        // each time starting a fresh query.
        DatabaseReference addressRef = FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getUid()).child("info").child("address");
        if (addressListener != null) {
            addressRef.removeEventListener(addressListener);
        }
        // Inside the callback, locRadius is this method's parameter, which shadows the field, so
        // the query uses the value passed to this call.
        addressListener = addressRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A new GeoFire over topic_address is built for each address value; the keys it
                // reports are looked up under topics.
                DatabaseReference geoRef = FirebaseDatabase.getInstance().getReference().child("topic_address");
                locGeoFire = new GeoFire(geoRef);

                MyAddress myAddress = dataSnapshot.getValue(MyAddress.class);
                try {
                    // A missing address makes myAddress null, which ends up in the catch, so no
                    // query starts and the empty state is shown; a latitude or longitude that
                    // is not a number throws NumberFormatException, which this catch does not
                    // handle.
                    // The earlier query stops, so only this radius adds topics.
                    if (locQuery != null) {
                        locQuery.removeAllListeners();
                    }
                    // Example: a radius of 300.0 asks GeoFire for the keys within 300 km of the
                    // parsed point.
                    locQuery = locGeoFire.queryAtLocation(new GeoLocation(Double.parseDouble(myAddress.getLattitude()), Double.parseDouble(myAddress.getLongitude())), locRadius);
                    // displayNearTopics clears both lists before attaching, so each new query
                    // starts from an empty list.
                    displayNearTopics(locQuery);
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                    // The shimmer has to be hidden here because no query callback will run to hide
                    // it.
                    mTopicsRecyclerView.hideShimmerAdapter();
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void displayNearTopics(GeoQuery geoQuery) {
        // Clearing happens before the listener is attached, so rows from an earlier query are
        // dropped before this one's keys arrive.
        locTopics.clear();
        locTopicId.clear();

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(final String key, GeoLocation location) {
                // Each entered key switches to the normal state at once, before its topic has been
                // read.
                mTopicsRecyclerView.hideShimmerAdapter();
                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                Log.d(TAG, "Key entered:" + key);
                // The key refers to a node in the topics node that lies within the queried location.
                // It is read once, so a later change of the topic does not list it again.
                FirebaseDatabase.getInstance().getReference().child("topics").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Topics post = dataSnapshot.getValue(Topics.class);
                        // Both lists take the new entry at index 0, so the topic read last shows
                        // first and the indexes stay aligned.
                        locTopics.add(0, post);
                        locTopicId.add(0, key);
                        if (locTopics.size() > 0) {
                            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                            locTopicsListAdapter.notifyDataSetChanged();
                        }
                        // The refresh spinner is stopped on each topic read.
                        swipeRefTopic.setRefreshing(false);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }

            // Keys that leave or move are ignored, so a topic stays listed until the next query
            // clears the lists.
            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {

            }

            @Override
            public void onGeoQueryReady() {
                // GeoFire fires this after the first batch of keys; it also fires when topics were
                // found, which keep the normal state, and rows still to come put it back as they
                // arrive.
                mTopicsRecyclerView.hideShimmerAdapter();
                if (locTopics.isEmpty()) {
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }
                // Once the query is ready the address was read and the search ran, so the
                // permission prompt is hidden.
                allowLayout.setVisibility(View.GONE);
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {

            }
        });
    }

    public void initConnectionCheck() {
        // .info/connected is the Realtime Database's own path that reports whether this client
        // currently has a connection.
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    System.out.println("connected");
                } else {
                    System.out.println("not connected");
                    // A lost connection puts the list in the error state, whose retry button calls
                    // loadNearTopics, and hides the permission prompt.
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
                    allowLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Request code: " + requestCode);
        switch (requestCode) {
            case 1: {
                // Only the first result decides, which is ACCESS_COARSE_LOCATION since it comes
                // first in the requested array; a grant hides the prompt without starting a new
                // load.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    allowLayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(this.getContext(), "location permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
