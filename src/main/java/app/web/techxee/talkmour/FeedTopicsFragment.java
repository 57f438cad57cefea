/*
 * Shows the signed-in user's feed of topics in a shimmer list with pull-to-refresh, paging and
 * native ads mixed in. showFavTopics builds the adapter, wraps it in a states adapter, adds a
 * scroll listener and calls loadFeedTopics; that method clears the lists, listens to the latest 20
 * entries under "feed/<uid>" and reads each topic from "topics" by its key. Scrolling to the end
 * calls loadMoreFeedTopics, which queries keys ending at lastFeedKey and adds the older topics to
 * the list. feedTopics and feedTopicIds are shared by both loaders, the adapter and the ad code,
 * and must stay index-aligned. When itemPos reaches a multiple of 20, an ad load starts, and its
 * ads are inserted into both lists.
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
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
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

public class FeedTopicsFragment extends Fragment{
    private static final String TAG = "FeedTopicsFragmentTAG";
    private ShimmerRecyclerView mTopicsRecyclerView;
    TopicsListAdapter feedListAdapter;
    StatesRecyclerViewAdapter statesRecyclerViewAdapter;
    /**
     * Holds Topics rows and UnifiedNativeAd rows, hence Object; the first page puts the newest
     * topic at index 0.
     */
    ArrayList<Object> feedTopics = new ArrayList<>();
    /**
     * One key per row of feedTopics at the same index; onChildChanged relies on this alignment to
     * find a row by its key.
     */
    ArrayList<String> feedTopicIds = new ArrayList<>();
    FirebaseAuth mAuth;
    /**
     * Key of the first topic read to finish in the latest load, used as the endAt bound of the
     * next page; empty until the first page's first topic arrives.
     */
    String lastFeedKey = "";
    SwipeRefreshLayout swipeRefTopic;
    /**
     * Counts topic reads finished since the current load began; both loaders reset it, its first
     * value sets lastFeedKey and its multiples of 20 start an ad load.
     */
    int itemPos = 0;
    private ArrayList<UnifiedNativeAd> mNativeAds = new ArrayList<>();
    Context mContext;
    private static final int TOTAL_ITEM_EACH_LOAD = 20;
    AdLoader adLoader;
    /**
     * The first page's query and child listener, removed before a new one is added.
     */
    private Query feedQuery;
    private ChildEventListener feedListener;
    /**
     * The older pages' queries and child listeners, removed with the first page's.
     */
    private HashMap<Query, ChildEventListener> pageListeners = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_topics, container, false);
        mTopicsRecyclerView = view.findViewById(R.id.topicsRv);
        swipeRefTopic = view.findViewById(R.id.swipeRefTopicLayout);
        // A pull rebuilds the adapter and reloads from the first page, dropping the paging
        // position.
        swipeRefTopic.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showFavTopics();
            }
        });
        // mAuth must be set before showFavTopics runs, since loadFeedTopics reads mAuth.getUid()
        // straight away.
        mAuth = FirebaseAuth.getInstance();
        showFavTopics();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for AdLoader.Builder in loadNativeAds.
        mContext = context;
        Log.d(TAG, "onAttach()");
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
        // feedQuery stays null until the first loadFeedTopics call, so a view destroyed before any
        // load skips this removal.
        if (feedQuery != null) {
            feedQuery.removeEventListener(feedListener);
        }
        for (Map.Entry<Query, ChildEventListener> page : pageListeners.entrySet()) {
            page.getKey().removeEventListener(page.getValue());
        }
        // Emptying the map stops removed queries being removed again and keeps it from growing
        // across refreshes.
        pageListeners.clear();
    }

    public void showFavTopics(){
        // Each call makes a new layout manager and adapter over the same two lists, which keep
        // their rows until loadFeedTopics clears them.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mTopicsRecyclerView.setLayoutManager(linearLayoutManager);
        feedListAdapter = new TopicsListAdapter(getActivity(), feedTopics, feedTopicIds);

        //Start providing external states
        View loadingView = getLayoutInflater().inflate(R.layout.rv_loading, mTopicsRecyclerView,
                false);
        View emptyView = getLayoutInflater().inflate(R.layout.rv_empty, mTopicsRecyclerView,
                false);
        TextView emptyTv = emptyView.findViewById(R.id.emptyTv);
        emptyTv.setText("There are no topics in your feed, Add more people to your follows");
        View errorView = getLayoutInflater().inflate(R.layout.rv_error, mTopicsRecyclerView,
                false);
        Button retryButton = errorView.findViewById(R.id.retry_button);
        // Registers a listener on the connection state that switches the list to the error view
        // with its retry button whenever the client goes offline.
        initConnectionCheck();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reloads the first page into the existing adapter without rebuilding it.
                loadFeedTopics();
            }
        });
        // Wraps the topics adapter so setState can show its content, the empty view or the error
        // view.
        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(
                feedListAdapter, loadingView,
                emptyView,
                errorView);
        mTopicsRecyclerView.setAdapter(statesRecyclerViewAdapter);
        // The shimmer placeholder stays until a topic arrives or the first-page read finds the
        // feed empty.
        mTopicsRecyclerView.showShimmerAdapter();

        // A fresh scroll listener replaces the earlier ones, so each older page loads once.
        mTopicsRecyclerView.clearOnScrollListeners();
        mTopicsRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {

            @Override
            public void onLoadMore(int current_page) {
                // current_page is not used; the page bound comes from lastFeedKey.
                loadMoreFeedTopics();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d(TAG, "inside onScrolled() of topics recycler: dy - " + dy);
                // The create-topic button is a static of TopicsFragment; it hides on downward
                // scrolls and shows on upward ones or no movement.
                if (dy > 0) {
                    // Recycle view scrolling downward...
                    TopicsFragment.createTopicFab.hide();
                } else {
                     // Recycle view scrolling up...
                    Log.d(TAG, "scrolling up");
                    TopicsFragment.createTopicFab.show();
                }
            }
        });

        loadFeedTopics();
    }

    private void loadMoreFeedTopics() {
        Log.d(TAG, "loadMoreFeedTopics(), before query run last key: "+lastFeedKey);
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        // Takes the 20 highest keys up to and including lastFeedKey, so the newest key of this
        // page is the bound already shown.
        Query query = reference.child("feed").child(mAuth.getUid())
                .limitToLast(TOTAL_ITEM_EACH_LOAD)
                .orderByKey()
                .endAt(lastFeedKey);

        itemPos = 0;
        final String currentKey = lastFeedKey;
        // Every topic of this page goes in at this same index, so later arrivals push earlier ones
        // down: with 20 rows and topics k1, k2, k3 finishing in that order, they end as k3, k2, k1
        // at indices 20 to 22.
        final int startingIndex = feedTopics.size();
        // The query is stored with its listener so removePageListeners can detach it.
        pageListeners.put(query, query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot.exists() == false){
                    // empty state
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }
                String feedTopicId = dataSnapshot.getKey();
                FirebaseDatabase.getInstance().getReference()
                        .child("topics").child(feedTopicId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot topicSnapshot) {
                        // True only for the first read of this page, as itemPos was reset to 0
                        // above.
                        if (itemPos++ == 0){
                            String nodeKey = String.valueOf(topicSnapshot.getKey());
                            lastFeedKey = nodeKey;
                            Log.d(TAG, "loadMoreFeedTopics(), last key: "+nodeKey);
                        }
                        // Checked after the increment, so on a full page of 20 keys the 20th
                        // finished read starts an ad load.
                        if (itemPos % TOTAL_ITEM_EACH_LOAD == 0){
                            loadNativeAds();
                        }
                        // The endAt query includes lastFeedKey itself, so the topic already shown
                        // from the previous page comes back first and is skipped here to avoid a
                        // duplicate row. An entry whose topic was deleted reads as no topic and is
                        // skipped too.
                        if (!topicSnapshot.getKey().equals(currentKey) && topicSnapshot.exists()){
                            Topics topic = topicSnapshot.getValue(Topics.class);
                            Log.d(TAG, "loadMoreFeedTopics(), The topic:" + topic.getText());
                            Log.d(TAG, "loadMoreFeedTopics(), itemPos: "+ itemPos);
                            feedTopics.add(startingIndex, topic);
                            feedTopicIds.add(startingIndex, topicSnapshot.getKey());
                            feedListAdapter.notifyDataSetChanged();
                        }
                        // Stops the refresh spinner after each read, skipped ones included.
                        swipeRefTopic.setRefreshing(false);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onChildChanged(final DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    Topics topic = dataSnapshot.getValue(Topics.class);
                    // indexOf returns -1 for a key not in the list, so a change event is only
                    // handled for a topic already shown.
                    int topicIndex = feedTopicIds.indexOf(dataSnapshot.getKey());
                    if (topicIndex >= 0) {
                        feedTopicIds.set(topicIndex, dataSnapshot.getKey());
                        feedTopics.set(topicIndex, topic);
                        // Only the changed row is redrawn, not the whole list.
                        feedListAdapter.notifyItemChanged(topicIndex);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));
    }

    private void loadNativeAds() {
        Log.d(TAG, "LoadNativeAds() called");
        // The ad unit comes from a string resource and the context from onAttach.
        AdLoader.Builder builder = new AdLoader.Builder(mContext, getString(R.string.ad_key));
        adLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        mNativeAds.add(unifiedNativeAd);
                        // isLoading turns false once the last requested ad has arrived, so ads are
                        // inserted once per batch rather than once per ad.
                        if (!adLoader.isLoading()) {
                            insertAdsInMenuItems();
                        }
                    }
                }).withAdListener(
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                        Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                                + " load another.");
                        // A failed ad also ends the batch, so whatever ads did load are still
                        // inserted.
                        if (!adLoader.isLoading()) {
                            insertAdsInMenuItems();
                        }
                    }
                }).build();

        // Load the Native ads.
        adLoader.loadAds(new AdRequest.Builder().build(), AllTopicsFragment.NUMBER_OF_ADS);
    }

    private void insertAdsInMenuItems() {
        Log.d(TAG, "insertAdsInMenuItems() called");
        Log.d(TAG, "nativeAds Size:" + mNativeAds.size());
        // Guards the division below against zero ads.
        if (mNativeAds.size() <= 0) {
            return;
        }
        // Spacing between ad slots: with 40 rows and 5 ads, offset is 40 / 5 + 1 = 9, giving slots
        // 0, 9, 18, 27 and 36.
        int offset = (feedTopics.size() / mNativeAds.size()) + 1;
        int index = 0;
        for (UnifiedNativeAd ad : mNativeAds) {
            // The slot at index 0 is skipped, so n ads place n - 1; each insert shifts later rows,
            // so slots count the ads already placed.
            if (index != 0) {
                // feedTopicIds stays index-aligned with feedTopics, and "0" marks an ad slot.
                feedTopics.add(index, ad);
                feedTopicIds.add(index, "0");
            }
            Log.d(TAG, "Items inserted in MenuItems");
            Log.d(TAG, "index:" + index + " offset: " + offset);
            index = index + offset;
        }
        // Inserted ads are dropped, so the next batch and a refresh place only their own.
        mNativeAds.clear();
        // The ads arrive after the rows were drawn, so the list is told of them.
        feedListAdapter.notifyDataSetChanged();
    }

    private void loadFeedTopics() {
        feedTopicIds.clear();
        feedTopics.clear();
        // Resets the user's favorites badge count to 0 under "badges/<uid>/favorites" whenever the
        // first page loads.
        FirebaseDatabase.getInstance().getReference().child("badges")
                .child(mAuth.getUid())
                .child("favorites").setValue(0).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "Error occurred updating fav badge value");
            }
        });
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        // The latest 20 entries of the user's feed; each entry's key is a topic id.
        Query query = reference.child("feed").child(mAuth.getUid()).limitToLast(TOTAL_ITEM_EACH_LOAD);
        // Runs before feedQuery is replaced so that the previous first-page query, not this one,
        // is detached.
        removePageListeners();
        feedQuery = query;
        itemPos = 0;
        feedTopics.clear();
        feedTopicIds.clear();
        // This one-time read only picks the empty or normal state; rows come from the child
        // listener below.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists() == false){
                    mTopicsRecyclerView.hideShimmerAdapter();
                    // empty state
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }else {
                    // normal state
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // The earlier call's listeners were removed above, so a refresh or retry keeps one attached.
        feedListener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot.getKey() != null) {
                    String feedTopicId = dataSnapshot.getKey();
                    FirebaseDatabase.getInstance().getReference()
                            .child("topics").child(feedTopicId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot topicSnapshot) {
                            if (topicSnapshot.exists()){
                                // The shimmer is hidden on the first topic that exists, not after
                                // the whole page.
                                mTopicsRecyclerView.hideShimmerAdapter();
                                Topics topic = topicSnapshot.getValue(Topics.class);
                                if (topic != null){
                                    Log.d(TAG, "loadFeedTopics(), Topic: " + topic.getText());
                                    // Inserting at 0 shows later arrivals first: topics A, B, C
                                    // finishing in that order appear as C, B, A.
                                    feedTopics.add(0, topic);
                                    if (itemPos++ == 0){
                                        // The first topic read to finish sets the bound
                                        // loadMoreFeedTopics ends at.
                                        lastFeedKey = String.valueOf(dataSnapshot.getKey());
                                    }
                                    if (itemPos % TOTAL_ITEM_EACH_LOAD == 0){
                                        // The ad load is asynchronous, so its insertion runs after
                                        // the key below is added and both lists are aligned again.
                                        loadNativeAds();
                                    }
                                    feedTopicIds.add(0, dataSnapshot.getKey());
                                    feedListAdapter.notifyDataSetChanged();
                                    swipeRefTopic.setRefreshing(false);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onChildChanged(final DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    Topics topic = dataSnapshot.getValue(Topics.class);
                    int topicIndex = feedTopicIds.indexOf(dataSnapshot.getKey());
                    if (topicIndex >= 0) {
                        feedTopicIds.set(topicIndex, dataSnapshot.getKey());
                        feedTopics.set(topicIndex, topic);
                        feedListAdapter.notifyItemChanged(topicIndex);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    public void initConnectionCheck() {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // ".info/connected" is the Firebase Realtime Database location that holds the
                // client's connection state as a boolean.
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    System.out.println("connected");
                } else {
                    System.out.println("not connected");
                    // error state
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }
}
