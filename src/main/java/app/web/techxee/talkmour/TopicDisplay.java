/*
 * Shows one topic from the realtime database and lets the signed-in user like, dislike, comment
 * on, reply to and share it, and plays the topic's audio when it is a voice note. onCreate
 * connects the views, builds database references from the topic id in the intent, and calls
 * displayComments, which sets up the list and starts loadComments. A persistent listener on the
 * topic node redraws the header and rebuilds the options menu handler each time the topic changes.
 * Comments are held in two parallel lists, comments and commentIds, which must stay index-aligned
 * because the adapter, the reply swipe and the paging code all read both by position. A sent
 * comment is shown at once and then swapped for the server copy when its push key comes back
 * through the child listener.
 */
package app.web.techxee.talkmour;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.techxee.talkmour.Adapters.CommentsListAdapter;
import app.web.techxee.talkmour.FirebaseData.AppInfo;
import app.web.techxee.talkmour.FirebaseData.Comment;
import app.web.techxee.talkmour.FirebaseData.Conversations;
import app.web.techxee.talkmour.FirebaseData.Notification;
import app.web.techxee.talkmour.FirebaseData.Topics;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.LocationCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;
import com.sackcentury.shinebuttonlib.ShineButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Expects to be started with a TOPIC_KEY extra, because every database and storage path built in
 * onCreate and the later methods is keyed by that topic id.
 */
public class TopicDisplay extends BaseActivity {

    /**
     * Intent extra holding the database key of the topic to show; read into topicId in onCreate.
     */
    public static final String TOPIC_KEY="topic_key";
    /**
     * Optional intent extra; when present, loadComments starts its first page at this comment key
     * instead of showing the newest ten.
     */
    public static final String COMMENT_KEY="comment_key";
    private static final String TAG="TopicDisplayTAG";

    TextView pullTv;
    LinearLayout audioLayout;
    ProgressBar loadingPb;
    ImageButton playBtn;
    SeekBar seekBar;
    private FirebaseAuth mAuth;
    private FirebaseUser mUser;
    private ImageButton sendCommentBtn;
    private View topicLayout;
    private TextView timeTv,nameTv,likesTv,dislikesTv,locationTv;
    boolean liked=false;
    boolean disliked=false;
    private CircleImageView userImageIv;
    private EditText commentEt;
    /**
     * Starts true and is set false only when a topic snapshot reports a non-secret topic; it stops
     * the avatar from opening a profile and is passed to sendMessage as the anonymous flag.
     */
    boolean isTopicSecret=true;
    CommentsListAdapter commentsListAdapter;
    StatesRecyclerViewAdapter statesRecyclerViewAdapter;
    ShineButton likeBtn,dislikeBtn;
    TextView options;
    private RecyclerView commentsRv;
    /**
     * topicId comes from TOPIC_KEY; firstCommentKey stays null unless COMMENT_KEY was supplied.
     */
    String topicId,firstCommentKey;
    /**
     * Key of the comment being replied to, or "default" for a top-level comment; set by the right
     * swipe in displayComments, stored in each sent Comment, and reset to "default" after a
     * successful post.
     */
    String reply="default";
    /**
     * Parallel to commentIds: index i in both lists describes the same comment, so every add and
     * remove below is done on both lists together.
     */
    ArrayList<Comment> comments=new ArrayList<>();
    ArrayList<String> commentIds=new ArrayList<>();
    static final String THUMB_IMAGE = "thumb_image";
    private TextView topicTextTv,replyTextTv;
    ImageView replyCancelIv;
    StorageReference userThumbRef;
    /**
     * TOPIC_DELETED is passed to setTopic as if it were a topic type, so the not-found message is
     * drawn in red through the same method.
     */
    private static final String DEFAULT="default",TOPIC_DELETED="topic_deleted";

    /**
     * Sentence tail for the owner's notification; the send flow builds each Notification's text
     * from it with the commenter's name before it and the topic text after it.
     */
    String notifText ="commented on topic";
    /**
     * Filled from the topic snapshot; until the first snapshot arrives both are empty strings, so
     * a comment sent earlier compares the current uid against "".
     */
    String topicText="";
    String topicUserId="";
    Handler myHandler;
    MediaPlayer mMediaplayer;
    /**
     * Reschedules itself every 100 ms while audio plays and copies the player position into the
     * seek bar; both are in milliseconds because playAudio sets the bar's max to getDuration().
     * Pausing removes it from myHandler.
     */
    private Runnable UpdateAudioTime=new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(mMediaplayer.getCurrentPosition());
            myHandler.postDelayed(this,100);
        }
    };

    /**
     * Seeks only when fromUser is true, so the setProgress calls made by UpdateAudioTime do not
     * feed back into seekTo.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(mMediaplayer!=null && fromUser)
            {
                mMediaplayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Push key of the comment most recently sent from this screen; loadComments compares each
     * incoming child key with it to find the server copy of the optimistic entry.
     */
    String commentPushKey="";
    SwipeRefreshLayout swipeRefreshComment;
    /**
     * Page size for both the first load and each older page.
     */
    private static final int TOTAL_EACH_ITEM_LOAD=10;
    /**
     * Counts children handled in the current load; when it is 0 the next key becomes lastKey.
     * loadMoreComments resets it and also uses it as the insertion index at the top of the lists.
     */
    int itemPos=0;
    /**
     * Key of the oldest comment currently loaded; loadMoreComments ends its query at this key to
     * fetch the page before it.
     */
    String lastKey="";
    /**
     * The persistent listeners of this screen, kept so that Retry and onDestroy can remove them.
     */
    Query commentsQuery;
    ValueEventListener topicListener,commentsStateListener,connectionListener,likesListener,dislikesListener,notifyListener;
    ChildEventListener commentsChildListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_display);
        Intent intent=getIntent();
        audioLayout=findViewById(R.id.seekbarLayout);
        seekBar=audioLayout.findViewById(R.id.seekBar);
        playBtn=audioLayout.findViewById(R.id.playBtn);
        myHandler=new Handler();
        mMediaplayer=new MediaPlayer();
        loadingPb=findViewById(R.id.loadingPb);
        // TOPIC_KEY is itself an extra, so the bundle is present on a normal launch; getInt
        // returns 0 when NOTIF_ID is absent, and cancel is then called with 0.
        Bundle b = getIntent().getExtras();
        if (b != null){
            int notifId = b.getInt("NOTIF_ID");
            Log.d(TAG, "notification Id:" + notifId);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notifId);
        }
        topicId=intent.getStringExtra(TOPIC_KEY);
        // Left null when the extra is missing, which makes loadComments take the plain newest-page
        // query.
        if(intent.getStringExtra(COMMENT_KEY)!=null)
        {
            firstCommentKey=intent.getStringExtra(COMMENT_KEY);
        }
        Log.d(TAG,"Intent: Topic key: "+topicId);
        Log.d(TAG,"first comment key: "+firstCommentKey);
        topicLayout=findViewById(R.id.topicLayout);
        topicTextTv=topicLayout.findViewById(R.id.topicTextTv);
        // Makes the links that Linkify adds in setTopic respond to taps inside the text view.
        topicTextTv.setMovementMethod(LinkMovementMethod.getInstance());
        userImageIv=topicLayout.findViewById(R.id.userImg);
        pullTv=findViewById(R.id.pullTv);
        replyTextTv=findViewById(R.id.replyTextTv);
        replyCancelIv=findViewById(R.id.replyCancelBtn);
        // Hides the reply preview bar, and the next comment is no reply.
        replyCancelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyTextTv.setVisibility(View.GONE);
                replyCancelIv.setVisibility(View.GONE);
                reply="default";
            }
        });
        likeBtn=findViewById(R.id.likeBtn);
        dislikeBtn=findViewById(R.id.dislikeBtn);
        swipeRefreshComment=findViewById(R.id.swipeRefLayoutComment);
        commentsRv=findViewById(R.id.commentsRv);
        commentEt=findViewById(R.id.commentEt);
        likesTv=topicLayout.findViewById(R.id.likesTv);
        dislikesTv=topicLayout.findViewById(R.id.dislikesTv);
        timeTv=topicLayout.findViewById(R.id.timestampTv);
        sendCommentBtn=findViewById(R.id.sendCommentBtn);
        mAuth=FirebaseAuth.getInstance();
        mUser=mAuth.getCurrentUser();
        FirebaseDatabase mDatabase=FirebaseDatabase.getInstance();
        // Topic node and its comment list, both keyed by the topic id from the intent.
        DatabaseReference topicReference=mDatabase.getReference().child("topics").child(topicId);
        DatabaseReference commentsReference=mDatabase.getReference().child("comments").child(topicId);
        // Per-user marker for this topic's like; assumes a signed-in user, because mUser.getUid()
        // is called directly.
        final DatabaseReference userLikesRef=mDatabase.getReference().child("users").child(mUser.getUid()).child("likes").child(topicId);
        mDatabase.getReference().child("topics").child(topicId).child("dislikes");
        final DatabaseReference userDislikeRef=mDatabase.getReference().child("users").child(mUser.getUid()).child("dislikes").child(topicId);
        // Each tap toggles the user's like marker through addToLikes; the checked state is then
        // driven by setLikes's listener.
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addToLikes(userLikesRef,likesTv);
            }
        });
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToDislikes(userDislikeRef,dislikesTv);
            }
        });

        // Must run before the send listener can fire, because the send handler calls
        // commentsListAdapter, which displayComments creates.
        displayComments();

        sendCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trims the text and collapses runs of spaces, so "  hi   there " is sent as "hi
                // there"; a blank result goes to the toast branch.
                String commentText=commentEt.getText().toString().trim().replaceAll(" +", " ");
                if(!(commentText.trim().equals("")))
                {
                    HashMap<String,Object> times=new HashMap<>();
                    // Uses the device clock in milliseconds, not a server timestamp.
                    times.put("timestamp",new Date().getTime());
                    final Comment comment=new Comment(commentText,mUser.getUid(),reply,times);
                    // push() makes the key on the device before any write, so the key is known now
                    // and saved for matching the server echo in loadComments.
                    commentPushKey=commentsReference.push().getKey();
                    // Optimistic insert: the comment appears before the write finishes and is
                    // replaced when the child listener sees commentPushKey.
                    comments.add(comment);
                    commentIds.add(commentPushKey);
                    Log.d(TAG,"Comment added from sendBtn listner: \n comment Id:"+commentPushKey);
                    // Tells the adapter to show the sending icon; loadComments switches it to the
                    // sent icon when the echo arrives.
                    commentsListAdapter.updateSent(R.drawable.sending);
                    commentsListAdapter.notifyItemInserted(comments.size() - 1);
                    commentEt.setText("");
                    replyTextTv.setVisibility(View.GONE);
                    replyCancelIv.setVisibility(View.GONE);
                    commentsRv.scrollToPosition(comments.size()-1);
                    // Everything that depends on the post (resetting reply, the counter, the owner
                    // notification) runs only after the write succeeds.
                    commentsReference.child(commentPushKey).setValue(comment).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("DEBUG_CHATBETA_TAG","Comment: comment posted");
                            reply="default";
                            // Reads the topic's comment counter and writes it back plus one, as
                            // two separate steps rather than a single transaction.
                            final DatabaseReference noOfCommentsRef=FirebaseDatabase.getInstance().getReference().child("topics").child(topicId).child("comments");
                            noOfCommentsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    int comments= dataSnapshot.getValue(Integer.class);
                                    noOfCommentsRef.setValue(comments+1);
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                            // The topic owner is not notified of their own comments.
                            if(!(topicUserId.equals(FirebaseAuth.getInstance().getUid())))
                            {
                                commentsReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        // The count already includes the new comment, so with 4
                                        // children the text becomes "commented along with 3 other
                                        // comments on your topic".
                                        long noOfComments = dataSnapshot.getChildrenCount();
                                        final String commenterId = FirebaseAuth.getInstance().getUid();
                                        // One notification slot per topic under the owner, so each
                                        // new comment overwrites the previous notification for
                                        // this topic.
                                        final DatabaseReference notifTopicRef = FirebaseDatabase.getInstance().getReference().child("users").child(topicUserId).child("notifications").child(topicId);
                                        final String notifTail = noOfComments > 1
                                                ? "commented along with " + (noOfComments - 1) + " other comments on your topic" : notifText;
                                        // Looks up the commenter's display name before building
                                        // the notification sentence.
                                        FirebaseDatabase.getInstance().getReference().child("users").child(commenterId).child("info").child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                String name = dataSnapshot.getValue(String.class);
                                                // Wraps the name in bold and the topic text in bold
                                                // italics, in quotes.
                                                String notifHtml = "<b>"+name+"</b> "+notifTail +" \"<b><i>"+topicText +"</i></b>\"";
                                                // The notification carries the new comment key and
                                                // the commenter's uid.
                                                Notification notification = new Notification("comment", notifHtml , commentPushKey, commenterId, false);
                                                notifTopicRef.setValue(notification).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Log.d(TAG, "Notification is sent");
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }
                        }
                    });


                }
                else
                {
                    Toast.makeText(TopicDisplay.this,"Cannot send empty comment!",Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Persistent listener: every change to the topic reruns this whole block, which re-reads
        // the counters, re-registers the like and dislike listeners and replaces the options click
        // handler.
        topicListener=topicReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node means the topic was removed; the else branch disables commenting
                // and shows a red message through setTopic.
                if(dataSnapshot.exists())
                {
                    loadingPb.setVisibility(View.GONE);
                    Topics topic=dataSnapshot.getValue(Topics.class);
                    Log.d(TAG,"Topic received:"+topic.toString());
                    Log.d("DEBUG_CHATBETA_TAG","Topic id:"+dataSnapshot.getKey());
                    topicText=topic.getText();
                    topicUserId=topic.getUid();
                    // Looked up here because the secret branch sets the name directly without
                    // going through setUser.
                    nameTv=topicLayout.findViewById(R.id.usernameTv);
                    setComments(topic.getComments());
                    if(topic.isSecret())
                    {
                        nameTv.setText("Anonymous");
                    }
                    else
                    {
                        isTopicSecret=false;
                        // The owner's thumbnail is stored under thumb_images by uid; on failure
                        // the view keeps whatever image it had.
                        userThumbRef= FirebaseStorage.getInstance().getReference().child("thumb_images").child(topic.getUid());
                        userThumbRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                GlideApp.with(getApplicationContext()).load(uri.toString())
                                        .placeholder(R.drawable.ic_default_user)
                                        .into(userImageIv);
                                Log.d(TAG,"Firebase Storage: Image is fetched");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(TAG,"Firebase Storage: Error occurred, "+e.getMessage());

                            }
                        });
                        // Loads the real name and makes the avatar open the profile; skipped for
                        // secret topics, which show "Anonymous".
                        setUser(topic,topicLayout);
                    }
                    setTopic(topicTextTv,topic.getText(),topic.getType());
                    locationTv=findViewById(R.id.locationTv);
                    setLocation(topicId,locationTv);
                    setLikes(topic.getLikes(),topicId,likeBtn);
                    setDislikes(topic.getDislikes(),topicId,dislikeBtn);
                    // A null from getTimeAgo is shown as "just now".
                    String time = GetTimeAgo.getTimeAgo(topic.getTimestampCreatedLong(), TopicDisplay.this);
                    if(time==null)
                    {
                        time="just now";
                    }
                    timeTv.setText(time);
                    options=findViewById(R.id.topicOptionsTv);
                    options.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new popup is built on every tap; the delete entry with id 99 is
                            // added first and only when the current user owns the topic.
                            final PopupMenu popup=new PopupMenu(TopicDisplay.this,options);
                            if((topic.getUid()).equals(mAuth.getUid()))
                            {
                                popup.getMenu().add(0,99,0,"Delete topic");
                            }
                            // The presence of notify/{topicId}/{uid} means the user is subscribed;
                            // this listener keeps the menu title in step with that node.
                            final DatabaseReference ref=FirebaseDatabase.getInstance().getReference().child("notify").child(topicId).child(mAuth.getUid());
                            if(notifyListener!=null)
                            {
                                ref.removeEventListener(notifyListener);
                            }
                            notifyListener=ref.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists())
                                    {
                                        popup.getMenu().findItem(R.id.notifications_btn).setTitle("Stop notifications");
                                    }
                                    else
                                    {
                                        popup.getMenu().findItem(R.id.notifications_btn).setTitle("Get notifications");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                            popup.inflate(R.menu.topics_menu);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.notifications_btn:
                                            // Toggle: removes the subscription node if it exists,
                                            // otherwise writes true, and confirms with a toast
                                            // after each write succeeds.
                                            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    if(dataSnapshot.exists())
                                                    {

                                                        ref.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Toast.makeText(TopicDisplay.this,"You'll not receive notifications for this topic anymore",Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                    else
                                                    {
                                                        ref.setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Toast.makeText(TopicDisplay.this,"You'll now receive notifications for this topic",Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });

                                            return true;

                                        case R.id.send_btn:
                                            Log.d(TAG,"Options menu: Send button is clicked");
                                            // Opens or checks the chat with the topic owner,
                                            // passing whether the topic is secret.
                                            sendMessage(topicId,topic.getUid(),isTopicSecret);
                                            return true;
                                        case R.id.copy_text_btn:
                                            Log.d(TAG,"Options menu: copy text button is clicked");
                                            // Copies the text as shown, which for the unknown-type
                                            // case may be the update message set in setTopic
                                            // rather than the topic text.
                                            String stringToCopy=topicTextTv.getText().toString();
                                            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("topicText", stringToCopy);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(TopicDisplay.this,"Topic text is copied",Toast.LENGTH_SHORT).show();
                                            return true;
                                        case R.id.copy_link_btn:
                                            Log.d(TAG,"Options menu: copy link button is clicked");
                                            // Builds a web link from the topic id and puts it on
                                            // the clipboard.
                                            String link="https://www.topicsapp.example/topic/"+topicId;
                                            ClipboardManager clipboard2 = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip2 = ClipData.newPlainText("topicId", link);
                                            clipboard2.setPrimaryClip(clip2);
                                            Toast.makeText(TopicDisplay.this,"Topic link is copied",Toast.LENGTH_SHORT).show();
                                            return true;
                                        case R.id.copy_profile:
                                            // Same as above but builds a profile link from the
                                            // owner's uid.
                                            String link1="https://www.topicsapp.example/user/"+topic.getUid();
                                            ClipboardManager clipboard1 = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip1 = ClipData.newPlainText("userId", link1);
                                            clipboard1.setPrimaryClip(clip1);
                                            Toast.makeText(TopicDisplay.this,"Profile link is copied",Toast.LENGTH_SHORT).show();
                                            return true;
                                        case R.id.share_topic_btn:
                                            String topicLink="https://www.topicsapp.example/topic/"+topicId;
                                            // Sharing opens CreateTopicActivity with the link as
                                            // TOPIC_LINK.
                                            Intent intent=new Intent(TopicDisplay.this,CreateTopicActivity.class);
                                            intent.putExtra("TOPIC_LINK",topicLink);
                                            startActivity(intent);
                                            return true;
                                        case 99:
                                            // The snapshot key is the topic id, so this deletes
                                            // the topic being shown.
                                            deleteTopic(dataSnapshot.getKey());
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });

                            popup.show();
                        }
                    });
                }
                else
                {
                    // Stops input for a missing topic; the listener stays registered, so these
                    // settings remain unless a later snapshot finds the topic again.
                    commentEt.setFocusable(false);
                    sendCommentBtn.setClickable(false);
                    Toast.makeText(TopicDisplay.this,"Topic not found",Toast.LENGTH_SHORT).show();
                    setTopic(topicTextTv,"Topic not found, the user has either removed the topic or it has been removed by our team",TOPIC_DELETED);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.e(TAG,"Error occured:"+databaseError.getMessage());
            }
        });


        commentsRv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom edge usually means the keyboard opened and shrank the list;
                // after 100 ms the list scrolls to the last comment so it stays visible.
                if(bottom < oldBottom) {
                    commentsRv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the states adapter's count, which is checked first so an empty
                            // list never scrolls to position -1.
                            if (commentsRv.getAdapter().getItemCount() > 0) {
                                commentsRv.smoothScrollToPosition(commentsRv.getAdapter().getItemCount() - 1);
                            }
                        }
                    }, 100);
                }
            }
        });

        swipeRefreshComment.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               // Pull-to-refresh fetches the next page of older comments; the spinner is stopped
               // in loadMoreComments or loadComments when children arrive.
               loadMoreComments();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart() called");

    }

    /**
     * Removes the persistent listeners, stops the seek bar updates and releases the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FirebaseDatabase.getInstance().getReference().child("topics").child(topicId).removeEventListener(topicListener);
        removeCommentListeners();
        // The like, dislike and notify listeners exist once the topic was shown and its menu opened.
        if(likesListener!=null)
        {
            FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getUid()).child("likes").child(topicId).removeEventListener(likesListener);
            FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getUid()).child("dislikes").child(topicId).removeEventListener(dislikesListener);
        }
        if(notifyListener!=null)
        {
            FirebaseDatabase.getInstance().getReference().child("notify").child(topicId).child(mAuth.getUid()).removeEventListener(notifyListener);
        }
        myHandler.removeCallbacks(UpdateAudioTime);
        mMediaplayer.release();
    }

    /**
     * Removes the comment query's listeners and the connection check, as Retry and onDestroy do.
     */
    private void removeCommentListeners() {
        commentsQuery.removeEventListener(commentsStateListener);
        commentsQuery.removeEventListener(commentsChildListener);
        FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
    }

    /**
     * Reads users/{uid}/info/name once; a missing name is shown as "Deleted account". The avatar
     * click checks isTopicSecret at tap time, not when the listener is set.
     */
    private void setUser(final Topics topic, View topicLayout) {
       nameTv=topicLayout.findViewById(R.id.usernameTv);
        userImageIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!(isTopicSecret))
                {
                    Intent intent=new Intent(TopicDisplay.this,ProfileActivity.class);
                    intent.putExtra("USER_UID",topic.getUid());
                    startActivity(intent);
                }
            }
        });
        FirebaseDatabase.getInstance().getReference().child("users").child(topic.getUid()).child("info").child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue(String.class)!=null)
                {
                    nameTv.setText(dataSnapshot.getValue(String.class));
                }
                else
                {
                    nameTv.setText("Deleted account");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * The audio bar is hidden first so that only the voice_note branch shows it. Text, deleted and
     * voice topics set the text at once; any other type asks app_info whether a newer app version
     * exists and, if so, shows its update text and link.
     */
    void setTopic(TextView topicTextTv, String text, String type)
    {
        audioLayout.setVisibility(View.GONE);
        if(type.equals("text"))
        {

            topicTextTv.setText(text);
        }
        else if(type.equals(TOPIC_DELETED))
        {
            topicTextTv.setText(text);
            topicTextTv.setTextColor(Color.RED);
        }
        else if(type.equals("voice_note"))
        {
            topicTextTv.setText(text);
            audioLayout.setVisibility(View.VISIBLE);
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio(topicId);
                }
            });

        }
        else {
            // Runs asynchronously, so the Linkify call at the end of this method has already run
            // on the old text; this branch therefore calls Linkify again after setting the new
            // text.
            FirebaseDatabase.getInstance().getReference().child("app_info").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    AppInfo appInfo=dataSnapshot.getValue(AppInfo.class);
                    try {
                        long versionCode = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                        Log.d(TAG,"The app version and received versions are:"+versionCode+"  "+appInfo.getVersion());
                        // If the remote version is not greater than the installed versionCode, the
                        // text view is left unchanged.
                        if((appInfo.getVersion())>versionCode)
                        {
                            topicTextTv.setText(String.format("%s %s", appInfo.getUpdate_text(), appInfo.getLink()));
                            Linkify.addLinks(topicTextTv, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
        Linkify.addLinks(topicTextTv,Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
    }

    /**
     * The first tap downloads the voice note into the cache and starts it when the download
     * finishes; later taps find the cached file, prepare the player and then toggle between pause
     * and play. The completion listener set at the end resets the seek bar and icon.
     */
    private void playAudio(String topicId) {
        final StorageReference voiceRef = FirebaseStorage.getInstance().getReference().child("topics").child("voice_topics").child(topicId);
        Log.d(TAG,"Voice reference:"+voiceRef.getPath());
        Log.d(TAG,"Voice reference:"+voiceRef.getDownloadUrl());
        Log.d(TAG,"Voice reference:"+voiceRef.getBucket());
        if(!Values.hasPermissions(this, WRITE_EXTERNAL_STORAGE)){
            Toast.makeText(this, "please grant storage permission first", Toast.LENGTH_SHORT).show();

        }
        // Cache path used both to check for an earlier download and as the download target, so one
        // file per topic id is reused across taps.
        final String location=getCacheDir()+"/topics/voice_topics/"+topicId+".3gp";
        final File localFile=new File(location);
        // The parent folders must exist before getFile writes to localFile; a failed mkdirs only
        // shows a toast and the code continues.
        File dir = new File(getCacheDir()+"/topics/voice_topics");
        if(!dir.exists())
        {
            if(!dir.mkdirs())
            {
                Toast.makeText(getApplicationContext(),"Error creating directory, please check if the required permissions are granted",Toast.LENGTH_LONG).show();
            }
        }
        // Cached case: the player is given the file and prepared here, and the play/pause toggle
        // further down is what starts it.
        if(localFile.exists())
        {
            playBtn.setImageResource(R.drawable.ic_play_circle);
            try
            {
                mMediaplayer.setDataSource(location);
                mMediaplayer.prepare();
                seekBar.setMax(mMediaplayer.getDuration());
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                playBtn.setImageResource(R.drawable.ic_play_circle);
            }
            catch (Exception e)
            {
                Log.e(TAG,"Error preparing file to play: "+e.getMessage());
                e.printStackTrace();
            }

        }
        // Not cached: the download callback prepares and starts playback, so the toggle branch is
        // skipped for this tap.
        if(!(localFile.exists())) {
            askPermissions(this,WRITE_EXTERNAL_STORAGE);
            voiceRef.getFile(localFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // Local temp file has been created
                            try
                            {
                                Log.d(TAG,"Media downloaded ");
                                mMediaplayer.setDataSource(location);
                                mMediaplayer.prepare();
                                seekBar.setMax(mMediaplayer.getDuration());
                                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                                // Starts playback right after download, without posting
                                // UpdateAudioTime, so the seek bar does not move on this first
                                // play.
                                mMediaplayer.start();
                            }
                            catch (Exception e)
                            {
                                mMediaplayer.release();
                                Log.e(TAG,"Error preparing file to play: "+e.getMessage());
                                e.printStackTrace();
                            }

                            playBtn.setImageResource(R.drawable.ic_play_circle);

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Handle any errors
                    Log.e(TAG,"Error occured while fetching voice note");
                    e.printStackTrace();
                    Toast.makeText(TopicDisplay.this,"Sorry! some error occurred",Toast.LENGTH_SHORT).show();
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    taskSnapshot.getBytesTransferred();
                    taskSnapshot.getTotalByteCount();
                    // A toast is shown on each progress event the download task reports.
                    Toast.makeText(TopicDisplay.this,"Downloading...",Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            try
            {
                // Pauses and stops seek updates when playing; otherwise starts and posts
                // UpdateAudioTime 100 ms later, switching the icon to match.
                if(mMediaplayer.isPlaying())
                {
                    mMediaplayer.pause();
                    myHandler.removeCallbacks(UpdateAudioTime);
                    playBtn.setImageResource(R.drawable.ic_play_circle);
                }
                else
                {
                    mMediaplayer.start();
                    myHandler.postDelayed(UpdateAudioTime,100);
                    playBtn.setImageResource(R.drawable.ic_pause_circle);
                }
            }
            catch (IllegalStateException e)
            {
                // A player in the wrong state resets the bar to 0 and releases the player.
                seekBar.setProgress(0);
                mMediaplayer.release();
                myHandler.removeCallbacks(UpdateAudioTime);
                Log.e(TAG,"Error occurred in playback:\nMessage: "+e.getMessage()+"\nCause:"+e.getCause());
                Log.e(TAG,"Error occurred in playback:"+e);
                e.printStackTrace();
            }
        }
        // Set on every call, replacing the previous listener; on completion the bar returns to 0
        // and the icon to play.
        mMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                myHandler.removeCallbacks(UpdateAudioTime);
                seekBar.setProgress(0);
                playBtn.setImageResource(R.drawable.ic_play_circle);
            }
        });
    }

    /**
     * Builds the comment adapter over the comments and commentIds lists and wraps it in a states
     * adapter with loading, empty and error views. It adds upward paging, a swipe-to-reply gesture
     * and a retry button, then starts the first load.
     */
    private void displayComments() {

        commentsListAdapter=new CommentsListAdapter(TopicDisplay.this,comments,commentIds,topicId);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(TopicDisplay.this);
        commentsRv.setLayoutManager(linearLayoutManager);

        View loadingView= getLayoutInflater().inflate(R.layout.rv_loading,commentsRv,false);
        View emptyView= getLayoutInflater().inflate(R.layout.rv_empty,commentsRv,false);
        TextView emptyTv=emptyView.findViewById(R.id.emptyTv);
        emptyTv.setText("OOPS! There are no comments yet. Be the first one to express yourself");
        ImageView emptyIv=emptyView.findViewById(R.id.emptyIv);
        emptyIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_comment));
        View errorView=getLayoutInflater().inflate(R.layout.rv_error,commentsRv,false);
        Button btnTryAgain=errorView.findViewById(R.id.retry_button);
        // Starts watching the connection; its callback uses statesRecyclerViewAdapter, which is
        // assigned just below, before this method returns and any callback can be delivered on the
        // main thread.
        initConnectionCheck();
        statesRecyclerViewAdapter=new StatesRecyclerViewAdapter(commentsListAdapter,loadingView,emptyView,errorView);
        commentsRv.setAdapter(statesRecyclerViewAdapter);
        // Scrolling toward the top asks for the next older page, the same as pull-to-refresh.
        commentsRv.addOnScrollListener(new EndlessRecyclerUpwardsListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                Log.d(TAG,"Scrolled listener: onLoadMore()");
                loadMoreComments();
            }
        });

        // A right swipe on a comment selects it as the reply target: it vibrates for 100 ms, shows
        // the comment text in the reply bar, stores its key in reply and opens the keyboard on the
        // input.
        SwipeController swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position) {
                Toast.makeText(TopicDisplay.this,"Reply to this comment",Toast.LENGTH_SHORT).show();
                Vibrator v;
                // From API 26 a one-shot VibrationEffect is used; older versions take the plain
                // millisecond vibrate call.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(VibrationEffect.createOneShot(100,VibrationEffect.DEFAULT_AMPLITUDE));
                }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(100);
                }else{
                    v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(100);
                }
                Comment comment=comments.get(position);
                String icon = Values.getEmojiByUnicode(0x21A9);
                String replyText=icon+" "+comment.getText();
                replyTextTv.setText(replyText);
                replyCancelIv.setVisibility(View.VISIBLE);
                // The swiped position indexes both lists, which is why they must stay aligned.
                reply=commentIds.get(position);
                replyTextTv.setVisibility(View.VISIBLE);
                commentEt.setFocusableInTouchMode(true);
                commentEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(commentEt, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(commentsRv);
        Log.d(TAG,"adapter: adapter is attached");
        loadComments();
        // Retry removes the connection and comment query listeners and registers them again, and
        // the lists are filled anew, so no comment shows twice.
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCommentListeners();
                comments.clear();
                commentIds.clear();
                itemPos=0;
                initConnectionCheck();
                loadComments();
            }
        });

    }

    /**
     * Loads the newest ten comments by key (or ten starting at firstCommentKey) and keeps
     * listening for new ones. A value listener sets the list state, and a child listener appends
     * each comment, recording the first key seen as lastKey for paging.
     */
    private void loadComments() {
        if(!(firstCommentKey==null))
        {
            // With keys k1..k25 and no start key, this returns k16..k25 and lastKey becomes k16;
            // with a start key the page begins at that comment.
            commentsQuery = FirebaseDatabase.getInstance().getReference().child("comments").child(topicId).limitToLast(TOTAL_EACH_ITEM_LOAD).orderByKey().startAt(firstCommentKey);
        }
        else {
            commentsQuery = FirebaseDatabase.getInstance().getReference().child("comments").child(topicId).limitToLast(TOTAL_EACH_ITEM_LOAD).orderByKey();
        }
        commentsStateListener=commentsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists())
                {
                    // No children means the empty view; data means the normal list; a cancelled
                    // query means the error view.
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }
                else
                {
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
            }
        });

        commentsChildListener=commentsQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Children arrive in key order, so the first one is the oldest in the page and
                // becomes the paging cursor.
                if(itemPos==0)
                {
                    lastKey=dataSnapshot.getKey();
                }
                itemPos++;
                Comment comment=dataSnapshot.getValue(Comment.class);
                Log.d(TAG,"Comment text: "+comment.getText());
                Log.d(TAG,"Comment added from Child Listener: \n comment Id:"+dataSnapshot.getKey()+"\n sendCommentPushKey: "+commentPushKey);
                // Any comment other than the one just sent from this screen is appended.
                if(!(commentPushKey.equals(dataSnapshot.getKey())))
                {
                    comments.add(comment);
                    commentIds.add(dataSnapshot.getKey());
                }
                else
                {
                    // replace the locally added copy of the sent comment
                    if(!(comments.size()<=0) && !(commentIds.size()<=0))
                    {
                        // The optimistic copy is assumed to be the last entry, as the send handler
                        // appends it; both lists drop it before the server copy is added.
                        comments.remove(comments.size()-1);
                        commentIds.remove(commentIds.size()-1);
                    }
                    commentsListAdapter.updateSent(R.drawable.sent);
                    comments.add(comment);
                    commentIds.add(dataSnapshot.getKey());
                }
                commentsListAdapter.notifyDataSetChanged();
                // Every arrival scrolls to the newest comment.
                commentsRv.scrollToPosition(comments.size()-1);
                swipeRefreshComment.setRefreshing(false);

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            // Removals are ignored, so when the ten-item window moves forward with new comments,
            // older ones stay in the lists.
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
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
     * Fetches up to ten comments ending at lastKey, which is already shown. With lastKey k16 the
     * query returns k7..k16: k7 becomes the new lastKey, k16 is skipped, and k7..k15 are inserted
     * at indices 0 to 8 so order is kept.
     */
    private void loadMoreComments()
    {
        Query query=FirebaseDatabase.getInstance().getReference().child("comments").child(topicId).orderByKey().limitToLast(TOTAL_EACH_ITEM_LOAD).endAt(lastKey);
        // Reset so the first child becomes the new cursor and insertion starts at the top of the
        // lists.
        itemPos=0;
        String tempTopKey=lastKey;
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists())
                {
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }
                else
                {
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
            }
        });
        // A second single-value read on the same query does the actual insertion; the first only
        // sets the list state.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                Log.d(TAG,"Number of more comments: "+dataSnapshot.getChildrenCount());
                // One child or none means only the already-shown top comment came back, so the
                // pull hint is hidden and the user is told there are no older comments.
                if(dataSnapshot.getChildrenCount()<=1)
                {
                    pullTv.setVisibility(View.GONE);
                    Toast.makeText(TopicDisplay.this,"No more comments!",Toast.LENGTH_SHORT).show();
                }
                for(DataSnapshot snapshot:dataSnapshot.getChildren())
                {
                    if(itemPos==0)
                    {
                        lastKey=snapshot.getKey();
                    }
                    // the previous top comment is already in the list
                    if(!(snapshot.getKey().equals(tempTopKey)))
                    {
                        Log.d(TAG,"comment added from loadMoreComments(), commentId: "+snapshot.getKey());
                        Comment comment=snapshot.getValue(Comment.class);
                        comments.add(itemPos,comment);
                        commentIds.add(itemPos,snapshot.getKey());
                        itemPos++;
                        commentsListAdapter.notifyDataSetChanged();
                    }

                }
                swipeRefreshComment.setRefreshing(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Reads the user's like marker once and toggles it: an existing marker is removed and the
     * button unchecked, otherwise a server timestamp is written. setLikes's listener checks the
     * button when the marker appears.
     */
    public void addToLikes(final DatabaseReference dbref, final TextView txt)
    {
        dbref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists())
                {
                    dbref.removeValue();
                    likeBtn.setChecked(false);
                }
                else
                {
                    dbref.setValue(ServerValue.TIMESTAMP);
                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same toggle as addToLikes, on the user's dislike marker and the dislike button.
     */
    public void addToDislikes(final DatabaseReference dbref, final TextView txt)
    {

        dbref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists())
                {
                    Log.d(TAG,"The dislike is removed from the user table");
                    dbref.removeValue();
                    dislikeBtn.setChecked(false);


                }
                else
                {
                    Log.d(TAG,"The dislike is added to the user table");
                    dbref.setValue(ServerValue.TIMESTAMP);

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Shows the topic's like count and listens to the user's like marker for this topic; it only
     * ever checks the button, leaving unchecking to addToLikes. Each topic snapshot replaces the
     * listener of the previous one.
     */
    public void setLikes(int likes,final String id, final ShineButton btn)
    {
        TextView lTv=findViewById(R.id.likesTv);
        lTv.setText(String.valueOf(likes));

        String uid = FirebaseAuth.getInstance().getUid().toString();
        DatabaseReference likeRef=FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("likes").child(id);
        if(likesListener!=null)
        {
            likeRef.removeEventListener(likesListener);
        }
        likesListener=likeRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists())
                {
                    btn.setChecked(true);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Dislike counterpart of setLikes: shows the count and checks the button while the user's
     * dislike marker exists.
     */
    public void setDislikes(int dislikes,final String id, final ShineButton btn)
    {
        TextView dTv=findViewById(R.id.dislikesTv);
        dTv.setText(String.valueOf(dislikes));
        String uid=FirebaseAuth.getInstance().getUid().toString();

        DatabaseReference dislikeRef=FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("dislikes").child(id);
        if(dislikesListener!=null)
        {
            dislikeRef.removeEventListener(dislikesListener);
        }
        dislikesListener=dislikeRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists())
                {
                    btn.setChecked(true);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Removes the topic node, users/{uid}/topics/{id}, the topic's comments and its stored location in
     * that order, each step starting when the previous one completes. onComplete fires on failure
     * too, so the chain always reaches the end and returns to MainActivity.
     */
    public void deleteTopic(String topicId)
    {
        final DatabaseReference topicRef=FirebaseDatabase.getInstance().getReference().child("topics").child(topicId);
        final DatabaseReference userTopicRef=FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getUid()).child("topics").child(topicId);
        final DatabaseReference commentsRef=FirebaseDatabase.getInstance().getReference().child("comments").child(topicId);
        final DatabaseReference topicLocRef=FirebaseDatabase.getInstance().getReference().child("topic_address").child(topicId);
        topicRef.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                userTopicRef.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        commentsRef.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                topicLocRef.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Intent intent=new Intent(TopicDisplay.this,MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                        Toast.makeText(TopicDisplay.this,"Deleted",Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reads the topic's coordinates through GeoFire under topic_address and shows a
     * reverse-geocoded address; a missing location leaves the view unchanged, and a geocoder
     * IOException only prints the trace.
     */
    public void setLocation(String topicId,final TextView tv)
    {
        DatabaseReference ref=FirebaseDatabase.getInstance().getReference().child("topic_address");
        GeoFire geoFire = new GeoFire(ref);
        geoFire.getLocation(topicId, new LocationCallback() {
            @Override
            public void onLocationResult(String key, GeoLocation location) {
                if(location!=null)
                {
                    double lon=location.longitude;
                    double lat=location.latitude;
                    Log.d(TAG,"The lat and long of the topic are: ("+lat+","+lon+")");
                    // An empty provider name is enough here, because the Location is only used to
                    // carry the coordinates to getAddress.
                    Location topicLocation=new Location("");
                    topicLocation.setLatitude(lat);
                    topicLocation.setLongitude(lon);
                    try {
                        tv.setText(getAddress(topicLocation));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Asks the geocoder for one address and joins street, region and country; missing parts become
     * the text "null" and are stripped, so "null, Ontario, Canada" becomes " Ontario, Canada".
     * Returns null when no address is found.
     */
    public String getAddress(Location location) throws IOException {
        Geocoder geocoder=new Geocoder(this);
        List<Address> addressList;
        String address = null;
        addressList=geocoder.getFromLocation(location.getLatitude(),location.getLongitude(),1);
        if(addressList!=null && addressList.size()>0)
        {
            Address adObj=addressList.get(0);
            String thoroughFare=adObj.getThoroughfare();
            String adminArea=adObj.getAdminArea();
            String countryName=adObj.getCountryName();
            address=thoroughFare+", "+adminArea+", "+countryName;
            address=address.replace("null,","");
            address=address.replace(",null","");
            address=address.replace("null","");
        }
        Log.d(TAG,"Address of the user:"+address);
        return address;
    }

    /**
     * Shows the comment count stored on the topic node, which the send handler increments after
     * each post.
     */
    public void setComments(int comments)
    {
        TextView commentsTv=findViewById(R.id.commentsTv);
        commentsTv.setText(String.valueOf(comments));
    }

    /**
     * Listens to the database's connection flag; on disconnect the list shows the error view. This
     * listener never restores the normal state, which comes from the comment queries' value
     * listeners.
     */
    public void initConnectionCheck()
    {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectionListener=connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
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

    /**
     * Prepares a chat intent for the topic owner and looks for the current user's conversations
     * tied to this topic. A match with a topicId opens the chat with its conv_key; with no match
     * the owner's startMessages setting decides whether the chat opens without one.
     */
    private void sendMessage(String topicId,String userId,boolean anonymous)
    {
        final Intent intent=new Intent(TopicDisplay.this,MessageActivity.class);
        intent.putExtra("user_key",userId);
        intent.putExtra("topic_key",topicId);
        intent.putExtra("anon_key",anonymous);
        FirebaseDatabase.getInstance().getReference().child("conversations").child(FirebaseAuth.getInstance().getUid()).child("accepted").orderByChild("topicId").equalTo(topicId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The first conversation tied to this topic opens the chat with its key.
                for(DataSnapshot snapshot:dataSnapshot.getChildren())
                {
                    Conversations conversations=snapshot.getValue(Conversations.class);
                    if(conversations!=null && conversations.getTopicId()!=null)
                    {
                        Log.d(TAG,"The key of the conversation is:"+snapshot.getKey());
                        intent.putExtra("conv_key",snapshot.getKey());
                        startActivity(intent);
                        return;
                    }
                }
                // With no such conversation, the owner's startMessages setting decides: "all" opens the
                // chat, "none" refuses, and "non_anon" opens it only if the current user's profileType is
                // "public". An absent setting counts as "all".
                FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("settings").child("startMessages").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String startMessages=dataSnapshot.exists() ? dataSnapshot.getValue(String.class) : UserPreferenceFragment.START_ALL;
                        if(startMessages.equals("all"))
                        {
                            startActivity(intent);
                        }
                        else if(startMessages.equals("none"))
                        {
                            Toast.makeText(TopicDisplay.this,"This user has locked their chat",Toast.LENGTH_SHORT).show();
                        }
                        else if(startMessages.equals("non_anon"))
                        {
                            FirebaseDatabase.getInstance().getReference().child("users").child(mUser.getUid()).child("info").child("profileType").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                 if((dataSnapshot.getValue(String.class)).equals("public"))
                                 {
                                     startActivity(intent);
                                 }
                                 else
                                 {
                                     Toast.makeText(TopicDisplay.this,"The user has restricted the messages",Toast.LENGTH_SHORT).show();
                                 }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }



    /**
     * Requests the given permissions with request code 99 when any of them is missing; nothing
     * here waits for the user's answer.
     */
    public void askPermissions(Context context, String... permissions){

        if(!Values.hasPermissions(context, permissions)){
            ActivityCompat.requestPermissions(TopicDisplay.this, permissions,99);
        }

    }
}
