/*
 * Shows the signed-in user's most recent incoming follow requests in a list. A lasting listener on
 * up to 20 request entries, ordered by creation time, clears the uid and info lists on each change
 * and then starts one info read per request. Each read that returns appends its pair and rebuilds
 * the adapter. A counter, bumped on each change and when the view is destroyed, makes reads left
 * over from an earlier pass drop their results.
 */
package app.web.techxee.talkmour;

import static app.web.techxee.talkmour.FirebaseValues.FOLLOW_MAIN_TABLE;
import static app.web.techxee.talkmour.FirebaseValues.FOLLOW_REQUESTS_TABLE;
import static app.web.techxee.talkmour.FirebaseValues.INFO_TABLE;
import static app.web.techxee.talkmour.FirebaseValues.USER_TABLE;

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

public class FriendRequestsFragment extends Fragment {

    FirebaseAuth mAuth;
    FirebaseDatabase db;
     ArrayList<Info> friends= new ArrayList<>();
     ArrayList<String> friendsUid = new ArrayList<>();
     private RecyclerView friendsRv;
    /**
     * Together with limitToLast, this keeps the 20 entries with the largest timestamps.
     */
    final int pageSize=20;
    /** The lasting request listener and its query, removed when the view is destroyed. */
    private Query requestsQuery;
    private ValueEventListener requestsListener;
    /** Counts the rebuilds of the lists, so that a lookup of an earlier one adds nothing. */
    private int rebuilds;

    public FriendRequestsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_friend_requests, container, false);

        friendsRv = v.findViewById(R.id.friendsListRv);

        db = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();

        String uid = mAuth.getUid();

        // Children that lack the timestamp key sort first, so they are the first ones cut by
        // limitToLast.
        requestsQuery = db.getReference().child(USER_TABLE).child(uid).child(FOLLOW_MAIN_TABLE).child(FOLLOW_REQUESTS_TABLE)
                .orderByChild("timestampCreated/timestamp").limitToLast(pageSize);
        requestsListener = requestsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                friends.clear();
                friendsUid.clear();
                // Taking the counter after clearing ties each read to its pass. For example, if
                // pass 3 is still loading when pass 4 clears the lists, pass 3's late results see
                // rebuilds == 4 and are dropped.
                final int rebuild = ++rebuilds;

                for(DataSnapshot data : dataSnapshot.getChildren()){
                    Friends friend = data.getValue(Friends.class);
                    if(friend!=null){
                        // Each child's key is the requester's uid; the value only has to parse as
                        // Friends.
                        String friendUid = data.getKey();
                        // The uid and its info are added together when the info's own lookup
                        // returns, so the two lists stay aligned; a user with no info is left out.
                        db.getReference().child(USER_TABLE).child(friendUid).child(INFO_TABLE).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                Info info = dataSnapshot.getValue(Info.class);
                                if (rebuild != rebuilds || info == null) return;
                                // Entries are appended in the order the reads return, not in
                                // timestamp order.
                                friendsUid.add(friendUid);
                                friends.add(info);

                                // The adapter is recreated after each added entry, so the list
                                // grows as the reads come back.
                                displayFriends(friends, friendsUid);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops live updates. The increment that follows invalidates reads still in flight, so
        // they no longer touch friendsRv.
        requestsQuery.removeEventListener(requestsListener);
        rebuilds++;
    }

    private void displayFriends(ArrayList<Info> friends, ArrayList<String> friendsUid){
        // Sets a new adapter and a new layout manager on every call.
        friendsRv.setAdapter(new MyFriendsAdapter(getActivity(), friends, friendsUid));
        friendsRv.setHasFixedSize(true);
        friendsRv.setLayoutManager(new LinearLayoutManager(getActivity()));
    }
}
