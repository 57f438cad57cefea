package app.web.techxee.talkmour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.Adapters.MyFriendsAdapter;
import app.web.techxee.talkmour.FirebaseData.Friends;
import app.web.techxee.talkmour.FirebaseData.Info;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class SentRequestsFragment extends Fragment {

    FirebaseDatabase db;
    FirebaseAuth mAuth;
    private RecyclerView friendsRv;
    final int pageSize = 20;
    ArrayList<Info> friends = new ArrayList<>();
    ArrayList<String> friendsUid = new ArrayList<>();
    /** The lasting request listener and its query, removed when the view is destroyed. */
    private Query requestsQuery;
    private ValueEventListener requestsListener;
    /** Counts the rebuilds of the lists, so that a lookup of an earlier one adds nothing. */
    private int rebuilds;



    public SentRequestsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sent_requests, container, false);
        friendsRv = v.findViewById(R.id.friendsRv);
        db = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();


        String myUid = mAuth.getUid();

        // The newest pageSize (20) requests by the time they were sent.
        requestsQuery = db.getReference().child("users").child(myUid).child("follow_table").child("follow_sent_requests")
                .orderByChild("timestampCreated/timestamp").limitToLast(pageSize);
        requestsListener = requestsQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Each change to the requests node rebuilds both lists from scratch.
                        // Lookups still running from an earlier pass add nothing afterwards.
                        friends.clear();
                        friendsUid.clear();
                        final int rebuild = ++rebuilds;
                        for (DataSnapshot eachRequest : snapshot.getChildren()
                        ) {

                            Friends friend = eachRequest.getValue(Friends.class);
                            if (friend != null) {
                                //storing the frined uid to use later for fetching data
                                final String friendUid = eachRequest.getKey();
                                // The uid and its Info are added together when the lookup
                                // returns, so the two lists stay aligned whatever order lookups
                                // finish in; a missing info node is left out.
                                db.getReference().child("users").child(friendUid).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        Info friendInfo = snapshot.getValue(Info.class);
                                        if (rebuild != rebuilds || friendInfo == null) return;
                                        friendsUid.add(friendUid);
                                        friends.add(friendInfo);

                                        // The adapter is recreated after every single lookup
                                        // returns, so the list redraws once per friend.
                                        displayFriends(friends,friendsUid);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                        //do nothing
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        //do nothing
                    }
                });


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requestsQuery.removeEventListener(requestsListener);
        rebuilds++;
    }

    /**
     * This replaces the adapter on each call. The adapter receives the same list objects, not
     * copies.
     */
    private void displayFriends(ArrayList<Info> friends, ArrayList<String> friendsUid) {
        friendsRv.setAdapter(new MyFriendsAdapter(getActivity(), friends, friendsUid));
        friendsRv.setHasFixedSize(true);
        friendsRv.setLayoutManager(new LinearLayoutManager(getActivity()));
    }
}
