/*
 * Shows a feed of topics read from the Realtime Database "topics" node, 20 at a time, with native
 * ads mixed into the same list. displayTopics builds the adapters and scroll listener, then calls
 * loadTopics for the newest page; the scroll listener's onLoadMore calls loadMoreTopics for older
 * pages. Each page that reaches 20 children starts an ad batch, and insertAdsInMenuItems places
 * that batch among the rows. The topics and topicIds lists are shared by all of these and stay
 * parallel, one id per row, while lastKey carries the oldest key of the latest page to the next
 * page's query. Child listeners stay attached after loading, are held in topicsQuery,
 * topicsListener and pageListeners, and are removed when the first page reloads or the view is
 * destroyed.
 */
package app.web.techxee.talkmour;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.techxee.talkmour.Adapters.TopicsListAdapter;
import app.web.techxee.talkmour.FirebaseData.Topics;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllTopicsFragment extends Fragment {
    private static final String TAG = "AllTopicsFragmentTAG";

    /**
     * Page size for the first-page query and for every older-page query.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 20;

    private StatesRecyclerViewAdapter statesRecyclerViewAdapter;

    ShimmerRecyclerView mTopicsRecyclerView;
    TopicsListAdapter topicsListAdapter;
    LinearLayoutManager layoutManager;
    /**
     * Rows of the list, newest first: Topics objects and UnifiedNativeAd objects mixed. topicIds
     * holds the key at the same index, or "0" for an ad row, so an index found in one list fits
     * the other.
     */
    ArrayList<Object> topics = new ArrayList<>();
    ArrayList<String> topicIds = new ArrayList<>();
    SwipeRefreshLayout swipeRefTopic;

    Context mContext;

    /**
     * Key of the first child delivered to the latest page listener, which is the oldest of that
     * page; the next loadMoreTopics query ends at it.
     */
    private String lastKey = "";
    /**
     * Children delivered so far to the current page's listener. It is reset whenever a page
     * starts, and the first page and older pages share it.
     */
    int itemPos = 0;
    /**
     * The first page's query and child listener, removed before a new one is added.
     */
    private Query topicsQuery;
    private ChildEventListener topicsListener;
    /**
     * The older pages' queries and child listeners, removed with the first page's.
     */
    private HashMap<Query, ChildEventListener> pageListeners = new HashMap<>();

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public AllTopicsFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for loadNativeAds, which falls back to getActivity() if it is null.
        mContext = context;
        Log.d(TAG, "onAttach()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment machinery adds the returned view to the container.
        View v = inflater.inflate(R.layout.fragment_all_topics, container, false);
        Log.d(TAG, "onCreateView()");

        mTopicsRecyclerView = v.findViewById(R.id.topicsRv);
        swipeRefTopic = v.findViewById(R.id.swipeRefTopicLayout);
        swipeRefTopic.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Drops ads not yet placed, since displayTopics clears the lists they would be
                // placed into.
                mNativeAds.clear();
                displayTopics();
            }
        });
        // The first page loads as soon as the view exists, and the view fields above are set first
        // because displayTopics uses them.
        displayTopics();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Redraws every row from the shared lists. topicsListAdapter is set by displayTopics from
        // onCreateView, which runs before onResume.
        topicsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pages' listeners go with the list they fill; a new view loads the first page again.
        removePageListeners();
    }

    /**
     * Removes the first page's and the older pages' child listeners.
     */
    private void removePageListeners() {
        // topicsQuery stays null until loadTopics first runs, so there is no first-page listener
        // to remove before then.
        if (topicsQuery != null) {
            topicsQuery.removeEventListener(topicsListener);
        }
        for (Map.Entry<Query, ChildEventListener> page : pageListeners.entrySet()) {
            page.getKey().removeEventListener(page.getValue());
        }
        // Emptied so a later call does not detach the same queries again.
        pageListeners.clear();
    }

    public void displayTopics() {
        // Each call builds a new manager, adapter and scroll listener over the same topics and
        // topicIds lists. The earlier scroll listener is removed first, so each page loads once.
        layoutManager = new LinearLayoutManager(getActivity());
        topicsListAdapter = new TopicsListAdapter(getActivity(), topics, topicIds);

        // Inflated against the RecyclerView for its layout params but not attached; the states
        // adapter shows one of these in place of the rows.
        View loadingView = getLayoutInflater().inflate(R.layout.rv_loading, mTopicsRecyclerView, false);
        View emptyView = getLayoutInflater().inflate(R.layout.rv_empty, mTopicsRecyclerView, false);
        View errorView = getLayoutInflater().inflate(R.layout.rv_error, mTopicsRecyclerView, false);

        TextView emptyTv = emptyView.findViewById(R.id.emptyTv);
        emptyTv.setText("There are no topics in your feed. Check your internet connection and try again");

        Button retryBut = errorView.findViewById(R.id.retry_button);

        // The connection callback arrives later on the main thread, after
        // statesRecyclerViewAdapter is assigned below, and switches the list to the error state
        // when the client is offline.
        initConnectionCheck();
        retryBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the first page into the same adapter and lists.
                loadTopics();
            }
        });

        mTopicsRecyclerView.setLayoutManager(layoutManager);

        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(topicsListAdapter, loadingView, emptyView, errorView);
        mTopicsRecyclerView.setAdapter(statesRecyclerViewAdapter);
        // Placeholder rows stay until the first child arrives or the empty check hides them.
        mTopicsRecyclerView.showShimmerAdapter();

        mTopicsRecyclerView.clearOnScrollListeners();
        mTopicsRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // A refresh rebuilds the list from its first page, so paging is skipped while it
                // runs.
                if (!swipeRefTopic.isRefreshing()) {
                    loadMoreTopics();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d(TAG, "inside onScrolled() of topics recycler: dy - " + dy);
                // Positive dy scrolls toward the end of the list and hides the create button; zero
                // or negative dy shows it again.
                if (dy > 0) {
                    TopicsFragment.createTopicFab.hide();
                } else {
                    Log.d(TAG, "scrolling up");
                    TopicsFragment.createTopicFab.show();
                }
            }
        });

        loadTopics();
    }

    /////////////////////////////////////////////////////////////////// Native ADs Preparations /////////////////////////////////////////
    public static final int AD_AFTER_ITEMS = 20;
    /**
     * Ads requested in one batch; AD_AFTER_ITEMS is how many page children are delivered before a
     * batch starts.
     */
    public static final int NUMBER_OF_ADS = 2;

    AdLoader adLoader;
    /**
     * Ads of the current batch waiting to be placed; emptied after placing and on refresh.
     */
    private ArrayList<UnifiedNativeAd> mNativeAds = new ArrayList<>();

    private void loadNativeAds() {
        Log.d(TAG, "LoadNativeAds() called");
        if (mContext == null) {
            mContext = getActivity();
        }

        AdLoader.Builder builder = new AdLoader.Builder(mContext, getString(R.string.ad_key));
        adLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // A native ad loaded successfully, check if the ad loader has finished loading
                        // and if so, insert the ads into the list.
                        mNativeAds.add(unifiedNativeAd);
                        // isLoading turns false only after the last response of the batch, so the
                        // batch is placed once with whatever ads arrived.
                        if (!adLoader.isLoading()) {
                            insertAdsInMenuItems();
                        }
                    }
                }).withAdListener(
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A native ad failed to load, check if the ad loader has finished loading
                        // and if so, insert the ads into the list.
                        Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                                + " load another.");
                        // Failures count toward the batch too; if every ad fails,
                        // insertAdsInMenuItems finds no ads and returns.
                        if (!adLoader.isLoading()) {
                            insertAdsInMenuItems();
                        }
                    }
                }).build();

        adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
    }

    private void insertAdsInMenuItems() {
        Log.d(TAG, "insertAdsInMenuItems() called");
        Log.d(TAG, "nativeAds Size:" + mNativeAds.size());
        // Nothing arrived in this batch, so the rows stay as they are.
        if (mNativeAds.size() <= 0) {
            return;
        }

        // Spread the ads evenly through the list, skipping the very first position
        int offset = (topics.size() / mNativeAds.size()) + 1;
        // Worked example: with 20 rows and 2 ads, offset is 20 / 2 + 1 = 11. The first ad falls on
        // index 0 and is not inserted, and the second goes in at index 11.
        int index = 0;
        for (UnifiedNativeAd ad : mNativeAds) {
            if (index != 0) {
                topics.add(index, ad);
                // Keeps topicIds the same length and order as topics.
                topicIds.add(index, "0");
            }
            Log.d(TAG, "Items inserted in MenuItems");
            Log.d(TAG, "index:" + index + " offset: " + offset);
            index = index + offset;
        }
        // Inserted ads are dropped, so the next batch places only its own.
        mNativeAds.clear();
        // The ads arrive after the rows were drawn, so the list is told of them.
        topicsListAdapter.notifyDataSetChanged();
    }

    /////////////////////////////////////////////////////////////////// Native ADs Preparations Ends /////////////////////////////////////////

    private void loadMoreTopics() {
        Log.d(TAG, "loadMoreTopics(), before query run last key: " + lastKey);
        Query topicRef = null;
        // The keyed query takes up to 20 children whose keys sort at or below lastKey. That
        // boundary child is the last row already shown, comes back in this page, and is skipped
        // below.
        if (lastKey != null) {
            topicRef = FirebaseDatabase.getInstance().getReference().child("topics").limitToLast(TOTAL_ITEM_EACH_LOAD).orderByKey().endAt(lastKey);
        } else
            topicRef = FirebaseDatabase.getInstance().getReference().child("topics").limitToLast(TOTAL_ITEM_EACH_LOAD).orderByChild("timestampCreated");

        // Reset so the first child of this page records the new lastKey.
        itemPos = 0;
        // Captured before onChildAdded overwrites lastKey, so the boundary child can still be
        // recognised.
        final String currentKey = lastKey;
        // New rows go in at the end of the list as it was when this page started.
        final int startingIndex = topics.size();
        // addChildEventListener returns the listener, which is stored with its query so
        // removePageListeners can detach it.
        pageListeners.put(topicRef, topicRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (!dataSnapshot.exists()) {
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }

                // Children arrive in ascending key order, and the post-increment makes only the
                // first child see 0. That child has the smallest key of the page and becomes the
                // next endpoint.
                if (itemPos++ == 0) {
                    lastKey = String.valueOf(dataSnapshot.getKey());
                    Log.d(TAG, "loadMoreTopics(), last key: " + dataSnapshot.getKey());
                }
                // Counted after the increment, so the 20th child of a page starts an ad batch, and
                // a page of fewer than 20 children starts none.
                if (itemPos % AD_AFTER_ITEMS == 0) {
                    loadNativeAds();
                }
                // Skips the boundary child, whose key equals the previous lastKey.
                if (!dataSnapshot.getKey().equals(currentKey) && lastKey != null) {
                    Topics topic = dataSnapshot.getValue(Topics.class);
                    Log.d(TAG, "loadMoreTopics(), The topic:" + topic.getText());
                    Log.d(TAG, "loadMoreTopics(), itemPos: " + itemPos);
                    // Each child is inserted at the same index, which pushes earlier ones down.
                    // With keys a < b < c, where c is the boundary, a goes in first and then b
                    // above it, so the rows read b, a: newer first.
                    topics.add(startingIndex, topic);
                    topicIds.add(startingIndex, dataSnapshot.getKey());
                    topicsListAdapter.notifyDataSetChanged();
                }
                // Stops the refresh spinner once any child of the page has arrived.
                swipeRefTopic.setRefreshing(false);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    Topics topic = dataSnapshot.getValue(Topics.class);
                    // Only rows whose key is already in topicIds are replaced; a key not found
                    // gives -1 and is ignored.
                    int topicIndex = topicIds.indexOf(dataSnapshot.getKey());
                    if (topicIndex >= 0) {
                        topicIds.set(topicIndex, dataSnapshot.getKey());
                        topics.set(topicIndex, topic);
                        topicsListAdapter.notifyItemChanged(topicIndex);
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }));
    }

    public void loadTopics() {
        // The 20 children with the largest timestampCreated values, delivered in ascending
        // timestamp order.
        Query topicRef = FirebaseDatabase.getInstance().getReference().child("topics").limitToLast(TOTAL_ITEM_EACH_LOAD).orderByChild("timestampCreated");
        // A refresh or Retry drops the earlier pages' listeners, so each topic is added once.
        removePageListeners();
        topicsQuery = topicRef;
        // Counter and lists are reset before the new listeners fill them; the adapter reads these
        // same lists.
        itemPos = 0;
        topics.clear();
        topicIds.clear();

        // Fires once with the whole page and decides between the empty and normal states. The
        // shimmer is hidden here only for an empty page, because onChildAdded hides it otherwise.
        topicRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    mTopicsRecyclerView.hideShimmerAdapter();
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                } else {
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Kept in topicsListener so removePageListeners can detach it. While attached, a topic
        // added later also arrives here and lands at the top of the list.
        topicsListener = topicRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                mTopicsRecyclerView.hideShimmerAdapter();
                // normal content state, also when the first topic arrives on an empty list
                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                Topics topic = dataSnapshot.getValue(Topics.class);
                Log.d(TAG, "loadTopics(), Topic: " + topic.getText());
                // Insertion at index 0 reverses the ascending delivery: timestamps t1 < t2 < t3
                // end up as rows t3, t2, t1.
                topics.add(0, topic);
                // The first child delivered is the oldest of the page, so its key is where
                // loadMoreTopics continues.
                if (itemPos++ == 0) {
                    lastKey = String.valueOf(dataSnapshot.getKey());
                }
                if (itemPos % AD_AFTER_ITEMS == 0) {
                    loadNativeAds();
                }
                // Added at index 0 like its topic, keeping the two lists aligned.
                topicIds.add(0, dataSnapshot.getKey());
                topicsListAdapter.dataUpdated();
                swipeRefTopic.setRefreshing(false);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    Topics topic = dataSnapshot.getValue(Topics.class);
                    int topicIndex = topicIds.indexOf(dataSnapshot.getKey());
                    if (topicIndex >= 0) {
                        topicIds.set(topicIndex, dataSnapshot.getKey());
                        topics.set(topicIndex, topic);
                        topicsListAdapter.notifyItemChanged(topicIndex);
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

        });
    }

    public void initConnectionCheck() {
        // ".info/connected" is a Realtime Database location whose value is true while the client
        // is connected to the server.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    System.out.println("connected");
                } else {
                    System.out.println("not connected");
                    // The error state shows errorView, whose retry button reloads the first page.
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled listener only logs; the list state is left as it is.
                System.err.println("Listener was cancelled");
            }
        });

    }

}
