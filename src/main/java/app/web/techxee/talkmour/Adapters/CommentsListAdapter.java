/*
 * Shows a topic's comments in a RecyclerView, choosing one of four row layouts by whether the
 * signed-in user wrote the comment and whether it replies to another comment. The adapter holds
 * two parallel lists, the comments and their database keys, both indexed by adapter position, so
 * they must stay the same length and order. Binding a row fills in the text, the author's name and
 * picture, and the time from Firebase, and sets up a popup menu for copying and sharing, plus
 * deleting for the user's own comments. Deleting removes the comment node and then decrements the
 * topic's comment counter. The entry leaves both lists only after that write succeeds.
 */
package app.web.techxee.talkmour.Adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.CreateTopicActivity;
import app.web.techxee.talkmour.FirebaseData.Comment;
import app.web.techxee.talkmour.GetTimeAgo;
import app.web.techxee.talkmour.GlideApp;
import app.web.techxee.talkmour.ProfileActivity;
import app.web.techxee.talkmour.R;
import app.web.techxee.talkmour.TopicDisplay;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class CommentsListAdapter extends RecyclerView.Adapter<CommentsListAdapter.CommentsViewHolder> {

    /**
     * Row view-type codes. getItemViewType returns one of these four, and onCreateViewHolder maps
     * each to its own layout.
     */
    private static final int MY_DEFAULT_COMMENT = 0;
    private static final int MY_REPLY_COMMENT = 1;
    private static final int DEFAULT_COMMENT = 2;
    private static final int REPLY_COMMENT = 3;
    /**
     * Item id for the delete entry that setOptions adds to the popup at run time; the menu click
     * switch matches on it beside the R.id items from comment_menu.
     */
    private static final int DELETE_ITEM_MENU = 4;

    private Context mContext;
    private FirebaseDatabase mDb;
    /**
     * The caller's list objects are kept, not copies, so remove() changes the caller's lists too.
     * mCommentId.get(i) must be the key of mComment.get(i).
     */
    private ArrayList<Comment> mComment;
    private ArrayList<String> mCommentId;
    /**
     * Read once at construction. Every "is this mine" check (view type, status icon, delete entry)
     * compares against this value.
     */
    private String myUid;
    private String topicId;

    /**
     * Drawable for the status image on the user's own comments. A value of zero or below makes
     * onBindViewHolder leave the image untouched.
     */
    private int sent_icon = R.drawable.sent;
    private static final String DELETE_ITEM_STRING = "Delete comment";

    private final static String TAG = "CommentsListAdapterTAG";

    public CommentsListAdapter(Context context, ArrayList<Comment> mComment, ArrayList<String> mCommentId, String topicId){
        this.mContext = context;
        this.mComment = mComment;
        this.mCommentId = mCommentId;
        this.myUid = FirebaseAuth.getInstance().getUid();
        mDb = FirebaseDatabase.getInstance();
        this.topicId = topicId;
    }

    /**
     * No notify call follows, so only rows bound after this call show the new icon.
     */
    public void updateSent(int sent_icon)
    {
        this.sent_icon = sent_icon;
    }

    @NonNull
    @Override
    public CommentsListAdapter.CommentsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays null only for a type code outside the four; getItemViewType never returns one.
        View view = null;
        if(viewType == MY_DEFAULT_COMMENT){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_layout, parent, false);
        }else if(viewType == MY_REPLY_COMMENT){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_comment_layout, parent, false);
        }else if(viewType == DEFAULT_COMMENT){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_layout_other, parent, false);
        }else if(viewType == REPLY_COMMENT){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_comment_other, parent, false);
        }


        return new CommentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentsViewHolder holder, int position) {

        // Each setter looks up its views inside this holder's layout. Whichever of the four
        // layouts the view type chose, it has to contain the ids used here.
        Comment comment = mComment.get(position);
        Log.d(TAG, "Comment Text: " +comment.getText());
        Log.d(TAG, "User Id: " +comment.getUid());
        holder.setMessage(comment.getText(), comment.getUid(), comment.getReply());
        holder.setUsername(comment.getUid());
        holder.setUserImage(comment.getUid());
        holder.setTime(comment.getTimestampCreatedLong(), mContext);
        // The key and the comment come from the same position in the two parallel lists, so the
        // menu acts on the matching database node.
        holder.setOptions(mCommentId.get(position), mComment.get(position));

        Log.d(TAG, "Current comment key:" + mCommentId.get(position));


        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Own comments use the MY_ layouts, where statusIv is looked up. Other users' comments get
        // the reply button handler instead.
        if (comment.getUid().equals(myUid)){
            ImageView statusIv = holder.mView.findViewById(R.id.statusIv);
            if(sent_icon > 0)
            {
                statusIv.setImageDrawable(mContext.getResources().getDrawable(sent_icon));
            }
        }else{
            holder.setReplyBtn();
        }

        // The uid passed to the profile screen comes from the comment captured in this bind, so
        // the tap follows the row's current content.
        holder.mView.findViewById(R.id.userImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("USER_UID", comment.getUid());
                mContext.startActivity(intent);
            }
        });

    }


    @Override
    public int getItemCount() {
        // Sized by the comment list alone; the key list is expected to match it.
        return mComment.size();
    }

    /**
     * Removes by value, not by index. If two entries compare equal, the first match is removed
     * from each list, and the lists can go out of step. The full refresh rebinds every row, which
     * replaces each row's Firebase listeners.
     */
    public void remove(Comment comment, String commentKey){
        mComment.remove(comment);
        mCommentId.remove(commentKey);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A reply value of "default" marks a top-level comment; any other value is the parent
        // comment's key (see setMessage). For example, a comment by myUid with reply "default"
        // gives 0 (MY_DEFAULT_COMMENT), and another user's comment with reply "k1" gives 3
        // (REPLY_COMMENT).
        Comment comment = mComment.get(position);
        if(comment.getUid().equals(myUid)){
            if(comment.getReply().equals("default")){
                return MY_DEFAULT_COMMENT;
            }
            return MY_REPLY_COMMENT;
        }else{
            if(comment.getReply().equals("default")){
                return DEFAULT_COMMENT;
            }
            return REPLY_COMMENT;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so after a removal the rows below the removed one take new ids.
        return position;
    }



    /**
     * Binds a single row. It keeps the name listeners it registered so that the next bind of this
     * recycled view can detach them.
     */
    public class CommentsViewHolder extends RecyclerView.ViewHolder{
        public TextView usernameTv, commentTextTv;
        View mView;

        /**
         * The item view's context, used for the popup menu, the clipboard, toasts and starting
         * activities from this row.
         */
        private Context mContext;
        /**
         * The name listeners of the comment this row shows (its author's, and for a reply its
         * parent's author's), removed when the row is bound again.
         */
        private DatabaseReference unameRef, replyNameRef;
        private ValueEventListener unameListener, replyNameListener;

        public CommentsViewHolder(@NonNull View itemView) {
            super(itemView);
            this.mView = itemView;
            usernameTv = mView.findViewById(R.id.uNameTv);
            commentTextTv = mView.findViewById(R.id.commentTextTv);
            mContext = itemView.getContext();
        }


        /**
         * The cid argument is the comment's reply field. The text is set only when uid is
         * non-null. Linkify runs after setText because it scans the text already in the view and
         * turns web URLs and phone numbers in it into tappable links.
         */
        public void setMessage(String message, String uid, String cid){

            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            TextView commentTv = mView.findViewById(R.id.commentTextTv);
            if(mAuth != null && uid != null){
                commentTv.setText(message);
                Linkify.addLinks(commentTv, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                // Only replies quote their parent; top-level comments skip the extra database
                // read.
                if(!cid.equals("default")){
                    setReplyComment(cid);
                }
            }
        }

        /**
         * The menu is rebuilt on every tap, so the delete entry depends on the comment bound to
         * this row at tap time. It is added before comment_menu's shared items are inflated into
         * the same menu.
         */
        public void setOptions(String key, Comment comment){
            TextView options = mView.findViewById(R.id.options);
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(mContext, options);
                    if(comment.getUid().equals(myUid))
                        popupMenu.getMenu().add(Menu.NONE, DELETE_ITEM_MENU, Menu.NONE, DELETE_ITEM_STRING);
                    popupMenu.inflate(R.menu.comment_menu);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case DELETE_ITEM_MENU:
                                    deleteComment(key, comment);
                                    return true;
                            case R.id.copy_text_btn:
                                //handle copy text button
                                Log.d(TAG, "Options menu: copy text button is clicked");
                                // Copies the comment's raw text, not the linkified view content.
                                String commentText = comment.getText().toString();
                                ClipboardManager clipboardManager =(ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("commentText", commentText);
                                clipboardManager.setPrimaryClip(clip);
                                return true;
                            case R.id.copy_link_btn:
                                //handle copy link button
                                Log.d(TAG, "Options menu: copy link button is clicked");
                                // The link is made from the topic id and this comment's key.
                                // Sharing builds the same form.
                                String link = "https://www.forum.example/comment/" + topicId + "/" + key;
                                ClipboardManager clipboardManager1 =(ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip1 = ClipData.newPlainText("topicId", link);
                                clipboardManager1.setPrimaryClip(clip1);
                                return true;
                                case R.id.share_comment_btn:
                                    //handle sharing comment
                                    String url = "https://www.forum.example/comment/" + topicId + "/" + key;
                                    // Sharing opens the topic composer with the comment link
                                    // passed in as the TOPIC_LINK extra.
                                    Intent intent = new Intent(mContext, CreateTopicActivity.class);
                                    intent.putExtra("TOPIC_LINK", url);
                                    mContext.startActivity(intent);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        /**
         * Uses two paths: comments/<topicId>/<key> for the comment itself and
         * topics/<topicId>/comments for the topic's counter. The counter is read once after the
         * removal task completes. onComplete fires on success and on failure alike.
         */
        public void deleteComment(String key, Comment comment){
            DatabaseReference commentRef = FirebaseDatabase.getInstance().getReference().child("comments").child(topicId).child(key);
            DatabaseReference childCountRef = FirebaseDatabase.getInstance().getReference().child("topics").child(topicId).child("comments");
            commentRef.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    childCountRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The counter must exist and read as an Integer. A count of 0 returns
                            // early, so the row stays in the list and no toast appears. For
                            // example, a count of 3 is written back as 2, and only then is the row
                            // removed.
                            if(snapshot.exists() && snapshot.getValue(Integer.class) != null){
                                int count = snapshot.getValue(Integer.class);
                                if(count > 0)
                                    count--;
                                else
                                    return;
                                childCountRef.setValue(count).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // Calls the outer adapter's remove with this row's comment
                                        // and key, which then refreshes the whole list.
                                        remove(comment, key);
                                        Toast.makeText(mContext, "Comment deleted", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });


                }
            });
        }

        /**
         * Only rows of other users' comments get this handler. A tap just shows a toast.
         */
        public void setReplyBtn(){

            ImageView replyBtn = mView.findViewById(R.id.replyBtn);
            replyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, "Reply btn clicked", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * The local usernameTv shadows the holder field of the same name; both come from the same
         * view id.
         */
        public void setUsername(String uid){
            TextView usernameTv = mView.findViewById(R.id.uNameTv);
            if(unameRef != null){
                unameRef.removeEventListener(unameListener);
            }
            unameRef = FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("info").child("name");
            // A persistent listener: the name follows later renames. The listener of the comment
            // the row showed before is removed above, so a recycled row gets only this uid's name.
            unameRef.addValueEventListener(unameListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A missing name node reads as null, and the row shows "Deleted Account".
                    String username = snapshot.getValue(String.class);
                    if(username != null){
                        usernameTv.setText(username);
                    }else{
                        usernameTv.setText("Deleted Account");
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        }

        public void setUserImage(String uid){
            CircleImageView userPfp = mView.findViewById(R.id.userImg);
            // A recycled row drops the previous user's request and picture, so a user without a
            // thumbnail shows the default picture.
            GlideApp.with(mContext.getApplicationContext()).clear(userPfp);
            userPfp.setImageResource(R.drawable.ic_default_user);

            //for getting image from firebase storage
            StorageReference mStorage = FirebaseStorage.getInstance().getReference().child("thumb_images").child(uid);
            mStorage.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // The application context keeps the image load from being tied to the activity
                    // lifecycle.
                    GlideApp.with(mContext.getApplicationContext())
                            .load(uri.toString())
                            .placeholder(R.drawable.ic_default_user)
                            .into(userPfp);
                    Log.d(TAG, "Firebase Storage-Comment: Image is fetched");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "Firebase Storage: Error occurred, " + e.getMessage());
                }
            });
        }

        /**
         * GetTimeAgo returning null falls back to "just now"; any other result is shown as given.
         */
        public void setTime(Long timestamp, Context context){
            TextView timeTv = mView.findViewById(R.id.timeTv);
            String time = GetTimeAgo.getTimeAgo(timestamp,context);
            if(time != null){
                timeTv.setText(time);
            }else{
                time = "just now";
                timeTv.setText(time);
            }
        }

        /**
         * Reads the parent comment once from comments/<topicId>/<replyId> and quotes its text. If
         * the parent is missing, the row shows "Comment has been deleted" and registers no name
         * listener.
         */
        public void setReplyComment(String replyId){
            TextView userComment = mView.findViewById(R.id.userCommentTv);
            TextView replyUserName = mView.findViewById(R.id.replyUserNameTv);
            DatabaseReference commentRef = FirebaseDatabase.getInstance().getReference().child("comments")
                    .child(topicId).child(replyId);
            Log.d(TAG, "Firebase Ref: " +commentRef.toString());
            commentRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The name listener of the parent this row quoted before goes first. It is
                    // removed here, as the answers come in the order of the binds.
                    if(replyNameRef != null){
                        replyNameRef.removeEventListener(replyNameListener);
                        replyNameRef = null;
                    }
                    if(!snapshot.exists()){
                        userComment.setText("Comment has been deleted");
                        return;
                    }
                    Comment comment = snapshot.getValue(Comment.class);
                    Log.d(TAG, "The DS is: "+snapshot.toString());
                    if(comment != null) {
                        Log.d(TAG, "The comment Text is: "+comment.getText());
                        // The parent's text is read once, but its author's name comes from a
                        // persistent listener held in replyNameRef, so later renames show up.
                        userComment.setText(comment.getText());
                        replyNameRef = FirebaseDatabase.getInstance().getReference().child("users")
                                .child(comment.getUid())
                                .child("info").child("name");
                        replyNameRef.addValueEventListener(replyNameListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                String uname = snapshot.getValue(String.class);
                                // A null name passes straight to setText and leaves the name field
                                // empty.
                                replyUserName.setText(uname);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                        // Tapping the quote opens the topic at the parent comment, through the
                        // topic_key and comment_key extras.
                        userComment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, TopicDisplay.class);
                                intent.putExtra("topic_key", topicId);
                                intent.putExtra("comment_key", replyId);
                                mContext.startActivity(intent);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        private class MyOnClickListener implements View.OnClickListener{
            Comment comment;
            public MyOnClickListener(Comment comment){
                this.comment = comment;
            }

            @Override
            public void onClick(View v) {
            }
        }

    }
}
