/*
 * Lists the signed-in user's conversations of one type in a RecyclerView, from two parallel lists
 * of conversation records and their keys, both indexed by position. Each bind shows the last
 * message (bold on a grey background when unseen), the time, the other user's online dot, and
 * their name and picture unless the conversation is secret. Tapping a row writes seen = true under
 * the user's own conversations of this type and opens MessageActivity with the other user, topic,
 * conversation key and type. Name and last-seen listeners are held per row and are replaced when
 * the row is bound again.
 */
package app.web.techxee.talkmour.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Conversations;
import app.web.techxee.talkmour.GetTimeAgo;
import app.web.techxee.talkmour.MessageActivity;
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
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    /**
     * These empty lists are replaced by the caller's lists in the constructor, so the adapter
     * reads and shares the caller's objects.
     */
    ArrayList<Conversations> conversations = new ArrayList<>();
    ArrayList<String> conversationIds = new ArrayList<>();
    Context mContext;
    FirebaseAuth mAuth;
    /**
     * The child key under conversations/<uid> that this list shows. It is also used in the seen
     * path and passed on to MessageActivity.
     */
    String conversationType;
    public static final String TAG = "ConversationAdapterTAG";


    public ConversationAdapter(ArrayList<Conversations> conversations,
                               ArrayList<String> conversationIds, Context mContext, String conversationType) {
        Log.d(TAG, "Inside Constructor");
        this.conversations = conversations;
        this.conversationIds = conversationIds;
        this.mContext = mContext;
        this.conversationType = conversationType;
        mAuth = FirebaseAuth.getInstance();
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "Inside onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conv_layout, parent, false);
        // The holder gets the adapter's context, not the parent's, and uses it to start activities
        // from its row.
        return new ConversationViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {

        Conversations model = conversations.get(position);
        Log.d(TAG, "Inside onBindViewHolder()");
        holder.setMessage(model.getMessage(), model.isSeen());
        // Unseen items are grey; a seen one gets the layout's own (no) background back, as its
        // row may have shown an unseen one before.
        if(!model.isSeen()){
            holder.mView.setBackgroundColor(Color.parseColor("#d2d5db"));
        }else{
            holder.mView.setBackground(null);
        }
        // The other user's uid. The name, picture, online dot and profile tap all use it, and it
        // is passed to MessageActivity as user_key.
        String convUid = model.getConversationWith();
        String topicId = model.getTopicId();
        String convId = conversationIds.get(position);

        Log.d(TAG, "current conv ID: " +convId);

        // Secret conversations skip the name and image lookups, so they do not reveal who the
        // other user is. The online indicator is still loaded for them. A recycled row first
        // drops the name listener of the conversation it showed before.
        if(holder.unameRef != null){
            holder.unameRef.removeEventListener(holder.unameListener);
            holder.unameRef = null;
        }
        if(model.isSecret()){
            holder.setName("Anonymous");
            holder.setUserImage(null);
        }else{
            holder.setUsername(convUid);
            holder.setUserImage(convUid);
        }
        holder.setTime(model.getTimestampCreatedLong());
        // Runs for secret conversations as well, since the online dot is keyed by uid alone.
        holder.setOnlineIv(convUid);
        Log.d(TAG, "Current convo user key: "+convUid);
        Log.d(TAG, "message: "+model.getMessage());


        CircleImageView convPfp = holder.mView.findViewById(R.id.userpfp);
        convPfp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // anonymous conversations must not reveal the other user's profile
                if(!model.isSecret()) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("USER_UID", convUid);
                    mContext.startActivity(intent);
                }
            }
        });

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent startConv = new Intent(mContext, MessageActivity.class);
                startConv.putExtra("user_key",convUid);
                startConv.putExtra("conv_type_key", conversationType);

                // Marks the conversation seen at conversations/<myUid>/<type>/<convId>/seen. The
                // write is not awaited before the activity starts.
                DatabaseReference convRef = FirebaseDatabase.getInstance().getReference().child("conversations")
                        .child(mAuth.getUid()).child(conversationType).child(convId).child("seen");
                convRef.setValue(true);

                startConv.putExtra("topic_key", topicId);

                startConv.putExtra("conv_key", convId);
                // anon_key is only added for secret conversations; for the rest the extra is
                // absent.
                if(model.isSecret()){
                    startConv.putExtra("anon_key", true);
                }
                mContext.startActivity(startConv);

            }
        });
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default type, so every row uses conv_layout.
        return super.getItemViewType(position);
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder {
        View mView;
        Context mContext;
        /** The listeners this row has on the database, removed when it is bound again. */
        DatabaseReference unameRef, lastSeenRef;
        ValueEventListener unameListener, lastSeenListener;

        public ConversationViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            mContext = context;
            mView = itemView;
        }

        /**
         * Both branches set a typeface because recycled rows may still carry bold from an unseen
         * conversation. Typeface.create with NORMAL gives the plain form of the current face.
         */
        public void setMessage(String message, boolean seen ){
            TextView messageTv = mView.findViewById(R.id.messageTv);
            messageTv.setText(message);
            if(!seen){
                messageTv.setTypeface(messageTv.getTypeface(),Typeface.BOLD);
            }else{
                messageTv.setTypeface(Typeface.create(messageTv.getTypeface(), Typeface.NORMAL));
            }
        }

        public void setName(String name){
            TextView usernameTv = mView.findViewById(R.id.usernameTv);
            usernameTv.setText(name);
        }

        /**
         * Does not detach an earlier listener itself; onBindViewHolder clears unameRef before
         * calling this.
         */
        void setUsername(String uid){
            unameRef = FirebaseDatabase.getInstance().getReference().child("users").
                    child(uid).child("info").child("name");

            // Persistent listener, removed when the row is bound again.
            unameRef.addValueEventListener(unameListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // setName runs only for a non-null name.
                    if(snapshot.getValue(String.class) != null){
                        setName(snapshot.getValue(String.class));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * A null uid (a secret conversation) only resets the picture. The row's pending Picasso
         * load is cancelled and the default picture shown until the new one arrives; a download
         * URL that comes back after the row was bound again is dropped.
         */
        public void setUserImage(String uid){

            CircleImageView userPfp = mView.findViewById(R.id.userpfp);
            Picasso.get().cancelRequest(userPfp);
            userPfp.setImageResource(R.drawable.ic_default_user);
            // The tag, keyed by this view's id, records the uid the row shows now. The download
            // callback checks it before loading.
            userPfp.setTag(R.id.userpfp, uid);
            if(uid == null){
                return;
            }

            //for getting image from firebase storage
            StorageReference mStorage = FirebaseStorage.getInstance().getReference().child("thumb_images").child(uid);
            mStorage.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // For example, a row bound to uid A and then rebound to uid B before A's URL
                    // arrives has tag B, so A's callback returns without loading anything.
                    if(!uid.equals(userPfp.getTag(R.id.userpfp))){
                        return;
                    }

                    Picasso.get()
                            .load(uri.toString())
                            .placeholder(R.drawable.ic_default_user)
                            .into(userPfp);
                    Log.d(TAG, "Firebase Storage: Image is fetched");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "Firebase Storage: Error occured, " + e.getMessage());
                }
            });
        }

        /**
         * Shows whatever GetTimeAgo returns for the timestamp, with no fallback text.
         */
        public void setTime(long time){
            String timeStamp = GetTimeAgo.getTimeAgo(time, mContext);

            TextView timeTv = mView.findViewById(R.id.timeTv);
            timeTv.setText(timeStamp);
        }

        /**
         * lastSeen is read as a Long. A value of 1 shows the dot and any other number, say 42,
         * hides it. A missing value leaves the dot as it was.
         */
        public void setOnlineIv(String uid){

            // This setter detaches the row's previous lastSeen listener itself before adding the
            // one for this uid.
            if(lastSeenRef != null){
                lastSeenRef.removeEventListener(lastSeenListener);
            }
            lastSeenRef = FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("lastSeen");

            lastSeenRef.addValueEventListener(lastSeenListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    if(snapshot.getValue(Long.class) != null){
                        String stamp = snapshot.getValue(Long.class).toString();

                        ImageView onlineIv = mView.findViewById(R.id.onlineIv);

                        if(stamp.equals("1")){
                            onlineIv.setVisibility(View.VISIBLE);
                        }else{
                            onlineIv.setVisibility(View.GONE);
                        }

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }
}
