/*
 * Shows the signed-in user's friends in a RecyclerView. Each row pairs an Info with the friend key
 * at the same index in a parallel list. Each bind does three things: it fills in the name and
 * status, loads the thumbnail from Firebase Storage at thumb_images/<key>, and attaches a realtime
 * listener on users/<key>/lastSeen that shows onlineIv when the value is 1. The remove button
 * deletes users/<me>/friends/<key>. Only after that write succeeds are the entries dropped from
 * both lists and the rows redrawn. Tapping a row opens ProfileActivity with the key as USER_UID.
 */
package app.web.techxee.talkmour.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.ProfileActivity;
import app.web.techxee.talkmour.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

public class MyFriendsAdapter extends RecyclerView.Adapter<MyFriendsAdapter.UserViewHolder> {

    private Context mContext;
    private FirebaseDatabase mDb;
    private ArrayList<Info> mUser = new ArrayList<>();
    /**
     * friendsKey.get(i) is the key of mUser.get(i). Both lists must keep the same order and
     * length, because onBindViewHolder and removeFriend rely on that pairing.
     */
    private ArrayList<String> friendsKey;
    private boolean tag = false;
    private static final String TAG = "MyFriendsAdapter";

    /**
     * Both lists are stored by reference, so the removals made in removeFriend also show in the
     * caller's lists.
     */
    public MyFriendsAdapter(Context context, ArrayList<Info>user, ArrayList<String> friendsK){
        mContext = context;
        mUser = user;
        mDb = FirebaseDatabase.getInstance();
        friendsKey = friendsK;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_lv, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // position indexes both lists. If friendsKey is shorter than mUser, this throws
        // IndexOutOfBoundsException.
        holder.bindUser(mUser.get(position), friendsKey.get(position));
    }

    @Override
    public int getItemCount() {
        return mUser.size();
    }

    /**
     * Removes the current user's friends entry for uId in the database. The local lists change
     * only in the success callback, so a failed delete leaves the row in place.
     */
    public void removeFriend(String uId, Info user){
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getUid())
                .child("friends")
                .child(uId).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // ArrayList.remove(Object) drops the first element equal to the argument. Each
                // list is searched on its own, so duplicates could leave the two lists out of
                // step.
                mUser.remove(user);
                friendsKey.remove(uId);
                // A full refresh rebinds every visible row. Each row then swaps its lastSeen
                // listener for the friend now at its position.
                notifyDataSetChanged();
            }
        });
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView usernameTv;
        public TextView statusTv;
        CircleImageView userImage;
        ImageView onlineIv;
        private Context mContext;
        private FancyButton removeBtn;
        /** The lastSeen listener of the friend this row shows, removed when it is bound again. */
        private DatabaseReference lastSeenRef;
        private ValueEventListener lastSeenListener;

        public UserViewHolder(View itemView) {
            super(itemView);
            usernameTv = itemView.findViewById(R.id.usernameTv);
            statusTv = itemView.findViewById(R.id.statusTv);
            mContext = itemView.getContext();
            userImage = itemView.findViewById(R.id.userIv);
            onlineIv = itemView.findViewById(R.id.onlineIv);
            removeBtn = itemView.findViewById(R.id.removeBtn);
        }

        /**
         * Runs on every bind, including for recycled rows. Each call starts a fresh image download
         * and replaces the lastSeen listener and the click handlers.
         */
        public void bindUser(final Info user, String id){
            usernameTv.setText(user.getName());
            statusTv.setText(user.getStatus());
            setOnlineIv(id);
            // The thumbnail is stored under the friend's key. Until it arrives, or if the download
            // fails, the row shows the default picture, not a previous friend's.
            Picasso.get().cancelRequest(userImage);
            userImage.setImageResource(R.drawable.ic_default_user);
            FirebaseStorage.getInstance().getReference().child("thumb_images").child(id).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.get()
                            .load(uri.toString())
                            .placeholder(R.drawable.ic_default_user)
                            .into(userImage);
                    Log.d(TAG, "Firebase Storage: Image is fetched");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "Firebase Storage: Error occured, "+e.getMessage());
                }
            });

            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MyFriends Adapter ","remove button is clicked");
                    // id and user are captured from this bind, so a click removes the friend the
                    // row shows at that moment.
                    removeFriend(id,user);
                }
            });

            // A new listener is created on each bind, carrying the current key so a recycled row
            // opens the right profile.
            itemView.setOnClickListener(new MyOnClickListener(id));
        }

        /**
         * The listener of the friend this row showed before is removed first, so only the friend
         * it shows now toggles onlineIv.
         */
        public void setOnlineIv(String userId){
            if(lastSeenRef != null){
                lastSeenRef.removeEventListener(lastSeenListener);
            }
            lastSeenRef = FirebaseDatabase.getInstance().getReference()
                    .child("users")
                    .child(userId)
                    .child("lastSeen");
            // The listener is stored as it is registered, so the next call can remove exactly this
            // one.
            lastSeenRef.addValueEventListener(lastSeenListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // A missing lastSeen value leaves onlineIv as it already was.
                            if(dataSnapshot.getValue(Long.class)!=null){
                                // Only a value whose text is exactly "1" shows the dot. Any other
                                // number, such as 0 or 2, hides it.
                                if(dataSnapshot.getValue(Long.class).toString().equals("1")) {
                                    onlineIv.setVisibility(View.VISIBLE);
                                }
                                else{
                                    onlineIv.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        }

        /**
         * Holds the key given at bind time rather than reading the row's position at click time.
         */
        private class MyOnClickListener implements View.OnClickListener {
            String userId;

            public MyOnClickListener(String id){
                userId = id;
            }

            @Override
            public void onClick(View v) {
                // mContext here is the holder's own field, the item view's context, and it shadows
                // the adapter's field of the same name.
                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra("USER_UID",userId);
                mContext.startActivity(profileIntent);
            }
        }

    }

}
