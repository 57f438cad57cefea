/*
 * Lists the signed-in user's message requests, the children of conversations/<uid>/requests whose
 * "accept" is false, newest first. The list sits in a RecyclerView wrapped by a
 * StatesRecyclerViewAdapter that can show loading, empty and error views. onCreateView calls
 * displayConversations, which wires the adapters, the connection check, endless scrolling and the
 * retry button, then loads the first page. loadConversations fills two parallel lists with the
 * newest 20 requests and keeps listening to them. loadMoreConversations appends older pages below
 * them, chained through lastKey and itemPos, which both loaders share. The two lists are changed
 * together so that one index names the same request in both.
 */
package app.web.techxee.talkmour;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class MessageRequestsFragment extends Fragment {

    private static final String TAG = "MessageReqFragmentTAG";

    //Logged In user details
    FirebaseAuth mAuth;

    /**
     * Page size passed to limitToLast by both loaders.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 20;
    /**
     * Key of the oldest row loaded so far. Each page's first, smallest key is stored here and
     * becomes the inclusive end of the next page's query.
     */
    String lastKey = "";
    /**
     * Counts the children delivered since the last loader started, so only the first child of a
     * page sets lastKey.
     */
    int itemPos = 0;
    /**
     * The first page's query and lasting child listener, removed before a reload adds another and
     * when the view is destroyed; likewise the connection listener.
     */
    private Query requestsQuery;
    private ChildEventListener requestsListener;
    private ValueEventListener connectionListener;

    //Conversations
    ArrayList<Conversations> conversations = new ArrayList<>();
    /**
     * Keys of the rows in conversations, at the same indices. ConversationAdapter receives both
     * lists, so every insert or removal touches both.
     */
    ArrayList<String> conversationIds = new ArrayList<>();

    //Recycler View
    RecyclerView messagesRv;
    LinearLayoutManager layoutManager;


    //Conversation Adapter
    ConversationAdapter conversationAdapter;

    //Rv Adapters for Loading, Empty and Error States
    StatesRecyclerViewAdapter statesRecyclerViewAdapter;

    Context mContext;

    public void setContext(Context context){

        mContext = context;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_message_requests, container,false);

        messagesRv = view.findViewById(R.id.messageRv);
        messagesRv.setHasFixedSize(true);
        messagesRv.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(FacebookSdk.getApplicationContext(), R.drawable.rv_divider)));

        // mAuth is set before displayConversations runs, because every query it starts reads
        // mAuth.getUid().
        mAuth = FirebaseAuth.getInstance();

        //Calling the method to display the conversations
        displayConversations();

        return view;

    }

    public void displayConversations(){



        //Adapter
        conversationAdapter = new ConversationAdapter(conversations, conversationIds, getActivity(), "requests");

        layoutManager = new LinearLayoutManager(getActivity());

        //Setting the LayoutManager
        messagesRv.setLayoutManager(layoutManager);

        //Loading, Empty and Error Views

        View loadingView = getLayoutInflater().inflate(R.layout.rv_loading, messagesRv, false);
        View emptyView = getLayoutInflater().inflate(R.layout.rv_empty, messagesRv, false);
        View errorView = getLayoutInflater().inflate(R.layout.rv_error, messagesRv, false);
        Button retryButton = errorView.findViewById(R.id.retry_button);

        // Replaces the connection listener on every call, including each retry.
        initConnectionCheck();

        // The states adapter wraps the conversation adapter. The loaders therefore notify
        // conversationAdapter when rows change and call setState on this wrapper to switch between
        // the loading, empty, error and list views.
        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(conversationAdapter, loadingView, emptyView, errorView);

        //Setting the Adapter
        messagesRv.setAdapter(statesRecyclerViewAdapter);

        // Each onLoadMore callback starts another loadMoreConversations query from whatever
        // lastKey holds at that moment.
        messagesRv.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {

                loadMoreConversations();

            }
        });

        //Load Conversations
        loadConversations();

        //Retry Button Click Listener
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retry reattaches the connection check and reloads the first page.
                // loadConversations itself clears the lists and detaches the previous first-page
                // listener.
                initConnectionCheck();
                loadConversations();

            }
        });




    }


    /**
     * Fetches the page of requests whose "accept" is false that ends at lastKey. endAt is
     * inclusive, so the boundary item comes back again and is skipped through ignorelastkey; a
     * page of 20 gives at most 19 new rows.
     */
    private void loadMoreConversations() {

        //Query
        Query messageQuery = FirebaseDatabase.getInstance().getReference()
                .child("conversations").child(mAuth.getUid())
                .child("requests")
                .limitToLast(TOTAL_ITEM_EACH_LOAD)
                .orderByChild("accept").startAt(false)
                .endAt(false, lastKey);


        // Resetting the shared counter makes the first child of this page set lastKey.
        itemPos = 0;


        //Variable to exclude the last Key which already exists,
        final String ignorelastkey = lastKey;

        // Captured once, so every row of this page is inserted at this same index. Later children,
        // which have larger keys, push earlier ones down, and the page ends up newest first.
        // Example: with 20 rows loaded, keys a < b arrive; a goes to index 20, then b goes to
        // index 20 and a moves to 21.
        int currentSize = conversations.size();

        Log.d(TAG, "loadMoreConversations(), convSize(): " + currentSize);

        messageQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {


                // Children arrive in ascending key order (all have the same "accept"), so the
                // first one has the smallest key and marks where the next page ends.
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

                }


            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // The removed key's index in conversationIds is used on both lists so they stay
                // aligned. A key that is not in the list changes nothing.
                for (String id: conversationIds){

                    if (id.equals(dataSnapshot.getKey())){

                        try {

                            int pos = conversationIds.indexOf(id);

                            conversationIds.remove(pos);
                            conversations.remove(pos);

                            conversationAdapter.notifyDataSetChanged();

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // The list was modified, so iterating on would fail
                        break;

                    }

                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    /**
     * First page: the newest 20 requests whose "accept" is false. Clears both lists and removes the
     * earlier first-page listener so a retry or reload does not duplicate rows.
     */
    private void loadConversations() {

        if (requestsQuery != null) requestsQuery.removeEventListener(requestsListener);

        //Query
        Query messageQuery = FirebaseDatabase.getInstance().getReference()
                .child("conversations").child(mAuth.getUid())
                .child("requests")
                .limitToLast(TOTAL_ITEM_EACH_LOAD)
                .orderByChild("accept").equalTo(false);
        requestsQuery = messageQuery;


        // The first page restarts the count, so its first child resets lastKey even if earlier
        // pages had moved it further back.
        itemPos = 0;

        //Clearing Arrays
        conversations.clear();
        conversationIds.clear();




        // A one-shot read of the same query only chooses between the empty view and the list view;
        // the rows themselves come from the child listener below.
        messageQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // When no child under requests has accept set to false, the snapshot does not
                // exist and the empty view is shown.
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

                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);

            }
        });



        // Children arrive in ascending key order and each is inserted at index 0, so the last
        // arrival, the newest, ends on top. The first arrival is the oldest and sets lastKey.
        // Example: keys k1 < k2 < k3 give the order k3, k2, k1 with lastKey = k1.
        requestsListener = messageQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                Conversations conv = dataSnapshot.getValue(Conversations.class);
                Log.d(TAG, "loadConversations(), conv: " + conv.getMessage());

                conversations.add(0, conv);

                if (itemPos++ == 0){

                    lastKey = String.valueOf(dataSnapshot.getKey());
                }

                conversationIds.add(0, dataSnapshot.getKey());


                conversationAdapter.notifyDataSetChanged();


            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // Any change to a request reloads the whole first page, whose listener replaces
                // this one.
                loadConversations();

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {


                for (String id: conversationIds){

                    if (id.equals(dataSnapshot.getKey())){

                    }

                }




            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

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
                // A disconnect switches to the error view, whose retry button reloads the page. A
                // true value only prints and leaves the shown state as it is.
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
        requestsQuery.removeEventListener(requestsListener);
        FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
    }
}
