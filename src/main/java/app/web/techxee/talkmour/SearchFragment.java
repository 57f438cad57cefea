/*
 * Searches the Realtime Database "usernames" node for keys that start with the text the user
 * types, and shows up to 50 matches in a list through a FirebaseRecyclerAdapter. Each row shows
 * the matched key as the username and uses the uid stored under it for three things: loading the
 * user's thumbnail from Storage, watching that user's status under users/uid/info, and opening
 * ProfileActivity when the picture is tapped. performSearch relies on onCreateView having set
 * usernamesRef, context and searchResultsRv first. The fragment holds one adapter at a time and
 * stops it when the view is destroyed.
 */
package app.web.techxee.talkmour;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.FirebaseData.Usernames;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import mehdi.sakout.fancybuttons.FancyButton;

public class SearchFragment extends Fragment {

    private static final String TAG = "SearchFragmentTAG";
    EditText searchEt;
    Context context;
    RecyclerView searchResultsRv;
    FirebaseRecyclerAdapter searchResultsAdapter;
    DatabaseReference usernamesRef;
    FancyButton searchBtn;

    public SearchFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        context = getActivity();
        searchEt = v.findViewById(R.id.searchEt);
        searchBtn = v.findViewById(R.id.searchBtn);
        searchResultsRv = v.findViewById(R.id.searchResultsRv);
        usernamesRef = FirebaseDatabase.getInstance().getReference().child("usernames");
        //on clicking search button
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //encode the text before using it as a database key
                String searchText = Values.encodeString(searchEt.getText().toString());
                Log.d(TAG, "Search Text: "+searchText);
                // Runs on every click, even when the text is unchanged, so the same query is
                // rebuilt and rerun.
                performSearch(searchText);
            }
        });

        return v;
    }

    public void performSearch(String text) {
        Toast.makeText(context,"Searching...",Toast.LENGTH_SHORT).show();
        Query usernamesQuery = usernamesRef.orderByKey().startAt(text).endAt(text+"\uf8ff").limitToLast(50);


        FirebaseRecyclerOptions<Usernames> searchOptions = new FirebaseRecyclerOptions.Builder<Usernames>()
                .setQuery(usernamesQuery,Usernames.class)
                .build();

        // A new adapter is built on each search and replaces the one before it, which stops
        // listening. The rows are bound with the nested view holder below.
        if (searchResultsAdapter != null) searchResultsAdapter.stopListening();
        searchResultsAdapter = new FirebaseRecyclerAdapter<Usernames, SearchResultsViewHolder>(searchOptions) {
            @NonNull
            @Override
            public SearchResultsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_layout,parent,false);

                return new SearchResultsViewHolder(view,context);
            }

            @Override
            protected void onBindViewHolder(@NonNull SearchResultsViewHolder holder, int position, @NonNull final Usernames model) {
                // Shown each time a row is bound, so it can appear once per visible row. It never
                // appears when no key matches.
                Toast.makeText(context,"Search finished", Toast.LENGTH_SHORT).show();
                Log.d(TAG,"Search Result: "+getRef(position).getKey());
                // The username comes from the row's database key; the Usernames model only
                // supplies the uid.
                holder.setUsername(getRef(position).getKey());
                // Loads the thumbnail with Picasso and replaces any status listener this holder
                // had from an earlier user.
                holder.setDetails(model.getUid());
                // Asks Storage for the same thumbnail URL again and loads it with Glide into the
                // same image view. Whichever load finishes last sets the picture.
                holder.setUserImage(model.getUid());
                View mView = holder.mView;
                // The listener is set again on every bind, so a recycled row opens the profile of
                // the model it shows now, not the one it was first bound to.
                mView.findViewById(R.id.userIv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // open the user's profile
                        Intent profileActivity = new Intent(context, ProfileActivity.class);
                        profileActivity.putExtra("USER_UID", model.getUid());
                        startActivity(profileActivity);
                    }
                });
                // GONE hides the tag button and removes its space from the row layout for search
                // results.
                mView.findViewById(R.id.addTagBtn).setVisibility(View.GONE);
            }
        };
        searchResultsRv.setAdapter(searchResultsAdapter);
        Log.d(TAG, "adapter: adapter is attached" );
        // A new vertical LinearLayoutManager is attached on every search, together with the new
        // adapter.
        searchResultsRv.setLayoutManager(new LinearLayoutManager(context));
        // The adapter only starts delivering rows after startListening, until the next search or
        // the view's end.
        searchResultsAdapter.startListening();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is null if no search ran. Stopping it keeps it from delivering rows into a
        // view that no longer exists.
        if (searchResultsAdapter != null) searchResultsAdapter.stopListening();
    }

    /**
     * Static, so a holder keeps no reference to the fragment; the context it needs for Glide is
     * passed in instead.
     */
    public static  class SearchResultsViewHolder extends RecyclerView.ViewHolder{

        View mView;
        Context mContext;
        /** The status listener of the user this row shows, removed when it is bound again. */
        DatabaseReference infoRef;
        ValueEventListener infoListener;
        public SearchResultsViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            mView = itemView;
            mContext = context;

        }

        //setting the name of the user in the views
        public void setUsername(String username) {
            TextView usernameTv = mView.findViewById(R.id.usernameTv);
            usernameTv.setText(username);
        }

        public void setDetails(final String uid) {
            final de.hdodenhof.circleimageview.CircleImageView userPfp = mView.findViewById(R.id.userIv);
            // The thumbnail is stored at thumb_images/uid; the URL must be fetched before an image
            // library can load it.
            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("thumb_images").child(uid);
            storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // The placeholder shows until the download ends. On failure nothing is loaded,
                    // so the view keeps whatever image it had before.
                    Picasso.get().load(uri.toString()).placeholder(R.drawable.ic_default_user).into(userPfp);
                    Log.d(TAG, "Firebase Storage: Image is fetched" );
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "Firebase Storage: Error occured, "+e.getMessage() );

                }
            });

            final TextView statusTv = mView.findViewById(R.id.statusTv);

            // A persistent listener; a recycled holder first drops the one of the user it showed
            // before, so statusTv shows only this user's status.
            if (infoRef != null) {
                infoRef.removeEventListener(infoListener);
            }
            // The reference is kept in the holder so that the next setDetails call can remove this
            // listener.
            infoRef = FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("info");
            infoRef.addValueEventListener(infoListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The result is null when the user has no info node, which leaves the status
                    // text empty.
                    Info userInfo = snapshot.getValue(Info.class);
                    //Getting the status from Firebase User info, if it exists, otherwise show empty string
                    String status = "";
                    if (userInfo != null) {
                        status = userInfo.getStatus();
                    }
                    statusTv.setText(status);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        //with Thumb image
        public void setUserImage(String uid) {
            final de.hdodenhof.circleimageview.CircleImageView userPfp = mView.findViewById(R.id.userIv);
            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("thumb_images").child(uid);
            //load user image using Glide
            storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // Glide loads through mContext, the fragment's activity, which is passed in
                    // when the holder is created.
                    GlideApp.with(mContext).load(uri.toString()).placeholder(R.drawable.ic_default_user).into(userPfp);
                    Log.d(TAG, "Firebase Storage: Image is fetched" );
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "Firebase Storage: Error occured, "+e.getMessage() );
                }
            });
        }
    }

}
