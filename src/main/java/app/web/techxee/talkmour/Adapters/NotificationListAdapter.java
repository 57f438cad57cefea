/*
 * Lists the user's notifications, with each Notification paired to its database key at the same
 * index. Each row shows the HTML text, the sender's thumbnail and a relative time, and unread rows
 * are tinted. A tap sets users/<me>/notifications/<key>/seen to true and then opens a screen, but
 * only once that write succeeds. A follow opens the sender's profile; a comment, like or dislike
 * opens TopicDisplay. addAll appends further items with a ranged insert, and getLastItemId returns
 * the key of the last row.
 */
package app.web.techxee.talkmour.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Notification;
import app.web.techxee.talkmour.GetTimeAgo;
import app.web.techxee.talkmour.ProfileActivity;
import app.web.techxee.talkmour.R;
import app.web.techxee.talkmour.TopicDisplay;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> {

        private ArrayList<String> notificationId;
        private ArrayList<Notification> notifications;
        private Context mContext;
        private FirebaseDatabase mDb;
        /**
         * Read once when the adapter is built, and null if no user is signed in at that moment.
         */
        String userId = FirebaseAuth.getInstance().getUid();
        public static final String TAG = "NotificationAdapterTAG";


        public NotificationListAdapter(Context context, ArrayList<Notification> noti,
                                       ArrayList<String> notiId){
            mContext = context;
            notifications = noti;
            mDb = FirebaseDatabase.getInstance();
            notificationId = notiId;
        }

        @NonNull
        @Override
        public NotificationListAdapter.NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_layout, parent, false);
            // The holder gets the adapter's context rather than parent.getContext(). setTime uses
            // it to format times.
            return new NotificationListAdapter.NotificationViewHolder(view,mContext);
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationListAdapter.NotificationViewHolder holder, int position) {
            final Notification currNotif = notifications.get(position);
            // The key comes from the same index as the notification. It is both the node marked
            // seen and the topic_key sent to TopicDisplay.
            final String currKey = notificationId.get(position);
            Log.d(TAG, "Notification: "+currNotif.getText() +" type: "+ currNotif.getType());
            holder.setText(currNotif.getText());
            // The thumbnail is looked up by the notification's user id, not by the current user.
            holder.setIcon(currNotif.getType(),currNotif.getUserId());
            holder.setTime(currNotif.getTimestampCreatedLong());

            // Unread items get the unread colour; a seen one gets the layout's own (no) background
            // back, as its recycled view may have shown an unread one before.
            if(!currNotif.isSeen()){
                holder.mView.setBackgroundColor(mContext.getResources().getColor(R.color.unread));
            }else{
                holder.mView.setBackground(null);
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {

                     // What getId holds depends on the branch. A follow sends it as USER_UID, and
                     // a comment sends it as comment_key.
                     String uniqueId = currNotif.getId();
                     if(currNotif.getType().equals("follow")){
                         final Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                         profileIntent.putExtra("USER_UID",uniqueId);

                         // startActivity runs only in the success listener, so if the seen write
                         // fails the tap opens nothing.
                         FirebaseDatabase.getInstance().getReference()
                                 .child("users")
                                 .child(FirebaseAuth.getInstance().getUid())
                                 .child("notifications")
                                 .child(currKey)
                                 .child("seen")
                                 .setValue(true)
                                 .addOnSuccessListener(new OnSuccessListener<Void>() {
                                     @Override
                                     public void onSuccess(Void aVoid) {
                                         mContext.startActivity(profileIntent);
                                     }
                                 });
                     }
                     else if(currNotif.getType().equals("comment")){
                         final Intent  topicDisplayIntent= new Intent(mContext, TopicDisplay.class);
                         // For comments the topic key sent is currKey, the same key whose seen
                         // flag is set.
                         topicDisplayIntent.putExtra("topic_key",currKey);
                         topicDisplayIntent.putExtra("comment_key",currNotif.getId());
                         FirebaseDatabase.getInstance().getReference()
                                 .child("users")
                                 .child(FirebaseAuth.getInstance().getUid())
                                 .child("notifications")
                                 .child(currKey)
                                 .child("seen")
                                 .setValue(true)
                                 .addOnSuccessListener(new OnSuccessListener<Void>() {
                                     @Override
                                     public void onSuccess(Void aVoid) {
                                         mContext.startActivity(topicDisplayIntent);

                                     }
                                 });
                     }
                     else if(currNotif.getType().equals("like") || currNotif.getType().equals("dislike")){
                         final Intent  topicDisplayIntent= new Intent(mContext, TopicDisplay.class);
                         topicDisplayIntent.putExtra("topic_key",currKey);
                         FirebaseDatabase.getInstance().getReference()
                                 .child("users")
                                 .child(FirebaseAuth.getInstance().getUid())
                                 .child("notifications")
                                 .child(currKey)
                                 .child("seen")
                                 .setValue(true)
                                 .addOnSuccessListener(new OnSuccessListener<Void>() {
                                     @Override
                                     public void onSuccess(Void aVoid) {
                                         mContext.startActivity(topicDisplayIntent);

                                     }
                                 });
                     }
                 }
        });
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

    /**
     * initialPos is the size before appending. For example, 10 existing rows plus 5 new ones
     * notify the range starting at 10 with count 5. The count comes from ids, so notis and ids
     * must be the same length to keep the lists paired.
     */
    public void addAll(ArrayList<Notification> notis, ArrayList<String > ids) {
        int initialPos = notifications.size();
        notifications.addAll(notis);
        notificationId.addAll(ids);
        notifyItemRangeInserted(initialPos, ids.size());
    }

    /**
     * Returns the last key. On an empty list it throws IndexOutOfBoundsException.
     */
    public String getLastItemId(){
            return  notificationId.get(notificationId.size()-1);
    }


    /**
     * Being static, the holder cannot reach the adapter's fields, which is why the context is
     * passed in.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder{
            View mView;
            Context mContext;

            public NotificationViewHolder(View itemView, Context context) {
                super(itemView);
                mView = itemView;
                mContext = context;
            }

            public void setText(String text){
                TextView tv = mView.findViewById(R.id.notificationTv);
                // The text is parsed as HTML, so tags in it style the row instead of showing
                // literally.
                tv.setText(Html.fromHtml(text));
            }

            public void setIcon(String type, String userId){
                final CircleImageView iconImage  = mView.findViewById(R.id.notificationIcon);
                final CircleImageView userImage  = mView.findViewById(R.id.userImg);
                // The URL lookup is asynchronous, so the icon is set only when it arrives. On
                // failure iconImage keeps whatever it last showed.
                FirebaseStorage.getInstance().getReference().child("thumb_images").child(userId).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Picasso.get().load(uri.toString()).placeholder(R.drawable.ic_default_user).into(iconImage);
                        Log.d(TAG, "Firebase Storage-Comment: Image is fetched");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "Firebase Storage: Error occurred, "+e.getMessage());

                    }
                });
                switch (type){
                    case "comment":
                        break;
                    case "follow":
                        break;
                }

            }

            public void setTime(long time){
            TextView tv = mView.findViewById(R.id.timeTv);
            // The raw timestamp goes straight to GetTimeAgo along with the context, and the result
            // is shown as given.
            String timeAgo = GetTimeAgo.getTimeAgo(time,mContext);
            Log.d(TAG,"Notification Time: "+timeAgo);
            tv.setText(timeAgo);
            }

        }

}
