/*
 * Lists the signed-in user's accepted conversations, the children of conversations/<uid>/accepted,
 * newest first, and titles the activity's toolbar "Messages". onCreateView sets up the database
 * references, keeping conversations/<uid> and users synced, and then displayConversations wires
 * the states adapter, the connection check, endless scrolling and the retry button before loading
 * the first page. loadConversations keeps a live listener on the newest 20 keys: it inserts new
 * rows on top and replaces changed rows in place. loadMoreConversations appends older pages below
 * them, chained through the shared lastKey and itemPos. The conversations and conversationIds
 * lists are changed together so that one index names the same conversation in both.
 */
package app.web.techxee.talkmour;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.Adapters.ConversationAdapter;
import app.web.techxee.talkmour.FirebaseData.Conversations;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseError;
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

public class MessagesFragment extends Fragment {

    private static final String TAG = "MessagesFragmentTAG";
    ActionBar actionBar;
    private FirebaseAuth mAuth;
    private DatabaseReference convoRef;
    private DatabaseReference usersDb;
    private DatabaseReference messageDb;
    private FirebaseDatabase rootDb;

    /**
     * Page size passed to limitToLast by both loaders.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 20;
    /**
     * Key of the oldest row loaded so far. The next older page ends at this key, and includes it,
     * because endAt on an orderByKey query is inclusive.
     */
    String lastKey = "";
    /**
     * Counts the children seen since the current loader reset it; the first child sets lastKey.
     */
    int itemPos = 0;
    /**
     * The first page's query and lasting child listener, removed before a reload adds another and
     * when the view is destroyed; likewise the connection listener.
     */
    private Query conversationsQuery;
    private ChildEventListener conversationsListener;
    private ValueEventListener connectionListener;

    //Conversations
    ArrayList<Conversations> conversations = new ArrayList<>();
    ArrayList<String> conversationIds = new ArrayList<>();

    //Recycler View
    RecyclerView messagesRv;
    LinearLayoutManager layoutManager;

    //Toolbar
    Toolbar messageToolbar;


    //Conversation Adapter
    ConversationAdapter conversationAdapter;

    //Rv Adapters for Loading, Empty and Error States
    StatesRecyclerViewAdapter statesRecyclerViewAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_messages, container,false);

        //Initializing FirebaseDatabase to keep Users synced
        rootDb = FirebaseDatabase.getInstance();

        messagesRv = view.findViewById(R.id.messageRv);
        messagesRv.setHasFixedSize(true);



        mAuth = FirebaseAuth.getInstance();
        String logged_id = mAuth.getUid();

        // keepSynced keeps this user's whole conversations node cached locally and up to date,
        // which covers the accepted subtree that both loaders query.
        convoRef = rootDb.getReference().child("conversations").child(mAuth.getUid());
        convoRef.keepSynced(true);

        //Toolbar
        messageToolbar = view.findViewById(R.id.message_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(messageToolbar);
        // setSupportActionBar runs first so that getSupportActionBar returns the action bar of
        // this fragment's toolbar, which then receives the title.
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle("Messages");

        usersDb = FirebaseDatabase.getInstance().getReference().child("users");
        messageDb = FirebaseDatabase.getInstance().getReference().child("messages").child(logged_id);
        usersDb.keepSynced(true);

        //Setting Item Divider for the RecyclerView
        messagesRv.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(FacebookSdk.getApplicationContext(), R.drawable.rv_divider)));


        //Calling the method to display the conversations
        displayConversations();

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public void displayConversations(){

        //Adapter
        conversationAdapter = new ConversationAdapter(conversations, conversationIds, getActivity(), "accepted");

        layoutManager = new LinearLayoutManager(getActivity());

        //Setting the LayoutManager
        messagesRv.setLayoutManager(layoutManager);

        //Loading, Empty and Error Views

        View loadingView = getLayoutInflater().inflate(R.layout.rv_loading, messagesRv, false);
        View emptyView = getLayoutInflater().inflate(R.layout.rv_empty, messagesRv, false);
        View errorView = getLayoutInflater().inflate(R.layout.rv_error, messagesRv, false);
        Button retryButton = errorView.findViewById(R.id.retry_button);


        initConnectionCheck();

        // The states adapter wraps the conversation adapter. Row changes are therefore notified on
        // conversationAdapter, while view switching goes through setState on this wrapper.
        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(conversationAdapter, loadingView, emptyView, errorView);

        //Setting the Adapter
        messagesRv.setAdapter(statesRecyclerViewAdapter);

        // Each onLoadMore callback starts another older-page query from the current lastKey.
        messagesRv.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {

                loadMoreConversations();

            }
        });

        //Retry Button Click Listener
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);

                conversationIds.clear();
                conversations.clear();

                // The connection check is reattached together with the reload, replacing its
                // previous listener.
                initConnectionCheck();
                loadConversations();

            }
        });


        //Load Conversations
        loadConversations();

    }

    /**
     * Fetches up to 20 accepted conversations, ordered by key, whose keys are at most lastKey.
     * Because endAt is inclusive, the boundary row that is already shown comes back and is
     * skipped, so a full page adds at most 19 rows.
     */
    private void loadMoreConversations() {

        //Query
        Query messageQuery = FirebaseDatabase.getInstance().getReference()
                .child("conversations").child(mAuth.getUid())
                .child("accepted")
                .limitToLast(TOTAL_ITEM_EACH_LOAD)
                .orderByKey()
                .endAt(lastKey);


        // Resetting the shared counter lets this page's first child move lastKey further back.
        itemPos = 0;


        //Variable to exclude the last Key which already exists,
        final String ignorelastkey = lastKey;

        // Captured once, so every row of this page goes in at this same index, and each later
        // child pushes the earlier ones down. Example: with 20 rows loaded, keys x < y arrive; x
        // is placed at 20, then y is placed at 20 and x moves to 21, which keeps the newest-first
        // order.
        int currentSize = conversations.size();

        Log.d(TAG, "loadMoreConversations(), convSize(): " + currentSize);

        messageQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                if (!dataSnapshot.exists()){

                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);

                }

                // Children arrive in ascending key order, so the first one is this page's oldest
                // and becomes the end of the next page.
                if (itemPos++ == 0){

                    lastKey = String.valueOf(dataSnapshot.getKey());

                    Log.d(TAG, "loadMoreConversations(), last key: " + lastKey);
                }


                if (!dataSnapshot.getKey().equals(ignorelastkey)){

                    Conversations conv = dataSnapshot.getValue(Conversations.class);

                    Log.d(TAG, "loadMoreConversations(), The message:" + conv.getMessage());

                    Log.d(TAG, "loadMoreConversations(), itemPos: " + itemPos);

                    conversations.add(currentSize, conv);
                    conversationIds.add(currentSize, dataSnapshot.getKey());

                    conversationAdapter.notifyDataSetChanged();
                    // A row was added, so the list replaces any loading or empty view.
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);

                }


            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

                // A cancelled query, for example one refused by database rules, shows the error
                // view and its retry button.
                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);


            }
        });


    }

    /**
     * Loads the newest 20 accepted conversations and keeps listening to them; clears both lists
     * and removes the earlier listener first so a reload starts empty.
     */
    private void loadConversations() {

        if (conversationsQuery != null) conversationsQuery.removeEventListener(conversationsListener);

        //Query
        Query messageQuery = FirebaseDatabase.getInstance().getReference()
                .child("conversations").child(mAuth.getUid())
                .child("accepted")
                .limitToLast(TOTAL_ITEM_EACH_LOAD);
        // The query has no orderBy, so it sorts by key, and limitToLast keeps the 20 highest keys.
        conversationsQuery = messageQuery;


        // Restarting the count lets this page's first child reset lastKey, discarding the position
        // reached by earlier older-page loads.
        itemPos = 0;

        //Clearing Arrays
        conversations.clear();
        conversationIds.clear();

        //Setting the state to loading

        statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);

        // A one-shot read of the same query only chooses between the empty view and the list view;
        // the rows come from the child listener below.
        messageQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (!dataSnapshot.exists()){

                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);

                }else {

                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);

                }
            }

            public void onCancelled(@NonNull FirebaseError firebaseError) {

                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // Children arrive in ascending key order and each goes to index 0, so the newest ends on
        // top and the first arrival, the oldest, sets lastKey. Example: keys k1 < k2 < k3 give the
        // order k3, k2, k1 with lastKey = k1; a later new key k4 is then inserted above k3.
        conversationsListener = messageQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                Conversations conv = dataSnapshot.getValue(Conversations.class);
                Log.d(TAG, "loadConversations(), conv: " + conv.getMessage());

                // Any arriving row switches the view to the list.
                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);

                    conversations.add(0, conv);


                if (itemPos++ == 0){

                    lastKey = String.valueOf(dataSnapshot.getKey());
                }

                conversationIds.add(0, dataSnapshot.getKey());


                conversationAdapter.notifyDataSetChanged();



            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                Conversations conv = dataSnapshot.getValue(Conversations.class);
                Log.d(TAG, "loadConversations(), conv: " + conv.getMessage());

                // indexOf finds the row by its key, and a changed child that is not in the list
                // (pos -1) is ignored. Example: a change to the key at index 2 replaces
                // conversations[2] in place, so that conversation keeps its position instead of
                // moving to the top.
                int pos = conversationIds.indexOf(dataSnapshot.getKey());

                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);

                if (pos >= 0){

                    conversations.set(pos, conv);
                    conversationIds.set(pos, dataSnapshot.getKey());



                    if (itemPos++ == 0){

                        lastKey = String.valueOf(dataSnapshot.getKey());
                    }

                    conversationAdapter.notifyDataSetChanged();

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

                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);

            }
        });

    }




    public void initConnectionCheck(){

        // .info/connected is the Realtime Database's client-side flag, which holds true while the
        // client is connected to the server.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");

        if (connectionListener != null) connectedRef.removeEventListener(connectionListener);
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                // A true value only prints. After a disconnect the error view stays until retry or
                // a later child event sets another state.
                if (connected) {
                    System.out.println("connected");
                } else {
                    System.out.println("not connected");

                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Database listeners stay attached until they are removed, so both are detached here,
        // before the views they update are gone.
        conversationsQuery.removeEventListener(conversationsListener);
        FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
    }
}
