/*
 * Shows another user's profile from Firebase Realtime Database and Storage, and lets the viewer
 * follow, answer a follow request, start a chat, copy a profile link, block or report. onCreate
 * binds the views, then registers many database listeners keyed by the viewed uid (taken from the
 * intent) and by the viewer's own uid. Their callbacks fill the views and set the shared fields
 * addFriend, banned and deviceBanned, which click handlers and sibling listeners read later.
 * Single-value reads load data once, while persistent listeners keep ban state, follow counts,
 * follow state, last seen and local time current. The message button runs a chain of nested reads
 * before deciding whether to open MessageActivity.
 */
package app.web.techxee.talkmour;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.palette.graphics.Palette;

import app.web.techxee.talkmour.FirebaseData.BlockedUsers;
import app.web.techxee.talkmour.FirebaseData.Conversations;
import app.web.techxee.talkmour.FirebaseData.Friends;
import app.web.techxee.talkmour.FirebaseData.Info;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.TimeZone;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProfileActivity extends BaseActivity {
    /**
     * Intent extra key that onCreate reads for the uid of the profile to show. Callers must supply
     * it, because uId is dereferenced straight away in the own-profile check.
     */
    public static final String UID_KEY = "USER_UID";
    public static final String REQUEST_TEXT = " sent you a friend request";
    private final String TAG = "ProfileActivityTAG";
    private ImageView badgeIv;
    private TextView badgeTv;
    String lastSeen;
    SharedPreferences userPref;
    NestedScrollView profileSv;
    Toolbar profileTB;
    MaterialProgressBar loadingPb;
    private SwipeButton addFriendBtn;
    private CircleImageView userImageIv;
    private TextView regNameTv;
    private Button messageBtn;
    private JustifiedTextView statusTv;
    Button sendReqBtn, confirmBtn, declineBtn;
    private TextView genderTv, ageTv, locationTv, interestedInTv,topicsTv,favedThemTv,favedTv;
    TextView usernameTv, lastSeenTv, mainFollowTv, userTimeTv;
    private FirebaseAuth mAuth;
    private FirebaseDatabase db;
    String uId, myUid;
    String startMessages;
    private StorageReference pfpRef, pfpThumbRef;
    /**
     * Follow state toward the viewed user, written only by the database callbacks in onCreate: 0
     * for no relation, 1 while the viewer's request is pending, 2 when the viewed user has sent
     * the viewer a request, and 3 when both follower and follow entries exist. Several listeners
     * write it independently, so the value left is whichever callback ran last.
     */
    private int addFriend = 0;
    /**
     * The banner depends on both ban flags. Each ban listener hides bannedTv only when the other
     * flag is false, so either ban on its own keeps the banner visible.
     */
    private boolean banned = false;
    private boolean deviceBanned = false;
    FloatingActionButton scrollToBottomBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        db = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        myUid = mAuth.getUid();
        Intent intent = getIntent();
        uId = intent.getStringExtra(UID_KEY);

        topicsTv = findViewById(R.id.topicsTv);
        favedThemTv = findViewById(R.id.favedThemTv);
        favedTv = findViewById(R.id.favTv);
        statusTv = findViewById(R.id.status_tv);
        // LinkMovementMethod makes the link spans that Linkify adds to the status later respond to
        // taps.
        statusTv.setMovementMethod(LinkMovementMethod.getInstance());
        userImageIv = findViewById(R.id.userImageIv);
        badgeIv = findViewById(R.id.badgeIv);
        badgeTv = findViewById(R.id.badgeTv);
        messageBtn = findViewById(R.id.sendMessageBtn);
        genderTv = findViewById(R.id.genderTv);
        interestedInTv = findViewById(R.id.interestedInTv);
        ageTv = findViewById(R.id.ageTv);
        locationTv = findViewById(R.id.locationTv);
        regNameTv = findViewById(R.id.usernameTv);
        profileSv = findViewById(R.id.profileScrollView);
        sendReqBtn = findViewById(R.id.sendReqBtn);
        ConstraintLayout requestlayout = findViewById(R.id.requestLayout);
        confirmBtn = requestlayout.findViewById(R.id.confirmBtn);
        declineBtn = requestlayout.findViewById(R.id.declineBtn);
        mainFollowTv = requestlayout.findViewById(R.id.mainTv);

        //for scroll to bottom FAB
        profileSv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d("ScrollView", "scrollX_" + scrollX + "_scrollY_" + scrollY + "_oldScrollX_" + oldScrollX + "_oldScrollY_" + oldScrollY);
                if (scrollY - oldScrollY > 0) {
                    scrollToBottomBtn.show();
                } else {
                    Log.d(TAG, "scrolling up");
                    scrollToBottomBtn.hide();
                }
            }
        });
        scrollToBottomBtn = findViewById(R.id.scrollFab);
        scrollToBottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides first, then fullScroll(FOCUS_DOWN) jumps to the end of the
                // content.
                scrollToBottomBtn.hide();
                profileSv.fullScroll(View.FOCUS_DOWN);
            }
        });

        // On the viewer's own profile there is no one to message or follow, so both buttons are
        // removed.
        if (uId.equals(myUid)) {
            messageBtn.setVisibility(View.GONE);
            sendReqBtn.setVisibility(View.GONE);
        }

        loadingPb = findViewById(R.id.loadingPb);

        profileTB = findViewById(R.id.settings_toolbar);
        setSupportActionBar(profileTB);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar title is swapped for a custom bar holding name, last seen and local time.
        // Those TextViews are filled later by database callbacks.
        actionBar.setDisplayHomeAsUpEnabled(true);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = inflater.inflate(R.layout.chat_custom_bar, null);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        usernameTv = actionBarView.findViewById(R.id.usernameTv);
        lastSeenTv = actionBarView.findViewById(R.id.lastSeenTv);
        userTimeTv = actionBarView.findViewById(R.id.localTimeTv);
        CircleImageView actionBarUserImage = actionBarView.findViewById(R.id.userImageIv);
        actionBar.setCustomView(actionBarView);

        // Storage path of the viewed user's profile image, keyed by uid. Its download URL is
        // fetched only once the info read finds a public profile.
        pfpRef = FirebaseStorage.getInstance().getReference().child("profile_images").child(uId);
        //replaced once the profile image is loaded
        userImageIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //Check ban
        DatabaseReference banUserRef = FirebaseDatabase.getInstance().getReference().child("ban").child("users").child(uId);
        // Persistent listener. Any value at ban/users/<uid> marks the account banned; only the
        // node's existence is checked, not what it holds.
        banUserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    banned = true;
                    Log.d(TAG, "The user is banned");
                    if (banned || deviceBanned) {
                        findViewById(R.id.bannedTv).setVisibility(View.VISIBLE);
                    }
                } else {
                    // Clearing the user ban hides the banner only when no device ban is active.
                    banned = false;
                    if (!deviceBanned) {
                        findViewById(R.id.bannedTv).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        //Check Device ban
        DatabaseReference deviceIdRef = FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("deviceInfo").child("androidId");
        // Two-step lookup: the user's stored androidId is read, then ban/devices/<androidId> is
        // watched. A null id registers nothing, which leaves deviceBanned false.
        deviceIdRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String deviceId = snapshot.getValue(String.class);
                if (deviceId != null) {
                    DatabaseReference deviceBanRef = FirebaseDatabase.getInstance().getReference().child("ban").child("devices").child(deviceId);
                    deviceBanRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                // A device ban shows the banner whatever the user-ban flag holds.
                                deviceBanned = true;
                                Log.d(TAG, "The device is banned");
                                findViewById(R.id.bannedTv).setVisibility(View.VISIBLE);
                            } else {
                                // Clearing the device ban hides the banner only when the user-ban
                                // flag is also false.
                                deviceBanned = false;
                                if (!banned) {
                                    findViewById(R.id.bannedTv).setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        //for follow and followed by counter
        DatabaseReference followersRef = db.getReference().child("users").child(uId).child("follow_table").child("followers");
        DatabaseReference faveRef = db.getReference().child("users").child(uId).child("follow_table").child("follow_sent_requests");
        // Counts the viewed user's followers into favedThemTv. getChildrenCount gives 0 for a
        // missing node, so an empty list shows "0". The listener is persistent, so the count
        // updates live.
        followersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long followerCount = snapshot.getChildrenCount();
                favedThemTv.setText(String.valueOf(followerCount));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // Counts the entries under the viewed user's follow_sent_requests into favedTv, again live
        // and 0 when the node is empty.
        faveRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long followCount = snapshot.getChildrenCount();
                favedTv.setText(String.valueOf(followCount));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        //for topics counter
        DatabaseReference topicsRef = db.getReference().child("users").child(uId).child("topics");
        // Read once only, so topics added while the screen stays open do not change the count.
        topicsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long topicsCount = snapshot.getChildrenCount();
                topicsTv.setText(String.valueOf(topicsCount));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // All four refs point into the viewer's own follow_table, each at the child for the viewed
        // uid. Whether they exist drives addFriend, the follow button text and the request panel.
        DatabaseReference myFollowerRef = FirebaseDatabase.getInstance().getReference().child("users").child(myUid).child("follow_table").child("followers").child(uId);
        DatabaseReference myFollowRef = FirebaseDatabase.getInstance().getReference().child("users").child(myUid).child("follow_table").child("follow").child(uId);
        DatabaseReference mySentReqRef = FirebaseDatabase.getInstance().getReference().child("users").child(myUid).child("follow_table").child("follow_sent_requests").child(uId);
        DatabaseReference myFollowReqRef = FirebaseDatabase.getInstance().getReference().child("users").child(myUid).child("follow_table").child("follow_received_requests").child(uId);
        // The same Friends instance is written as the value for both a sent request and a
        // confirmed follower.
        Friends friend = new Friends();

        sendReqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on addFriend as last set by the listeners below. State 2 has no branch
                // here, because incoming requests are handled by confirmBtn and declineBtn.
                if (addFriend == 1) {
                    //*** UNDO THE REQUEST
                    mySentReqRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            sendReqBtn.setText("follow");
                        }
                    });
                } else if (addFriend == 3) {
                    //**** UNFOLLOW USER
                    myFollowRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            sendReqBtn.setText("follow");
                        }
                    });
                } else if (addFriend == 0) {
                    //**** MAKE THE REQUEST
                    mySentReqRef.setValue(friend).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            sendReqBtn.setText("cancel request");
                        }
                    });
                }
            }
        });

        //handle the received request

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting writes the viewed user into the viewer's followers node, which also
                // fires the myFollowerRef listener. The request panel hides only after the write
                // succeeds.
                myFollowerRef.setValue(friend).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        requestlayout.setVisibility(View.GONE);
                    }
                });
            }
        });

        declineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining deletes the incoming request entry, then hides the panel on success.
                myFollowReqRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        requestlayout.setVisibility(View.GONE);
                    }
                });
            }
        });

        // When uId is among the viewer's followers, addFriend goes to 3. A nested listener on the
        // viewer's follow entry then settles it: 3 if that entry exists, else 0. Both outcomes
        // hide the request panel.
        myFollowerRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    addFriend = 3;
                    myFollowRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                addFriend = 3;
                                requestlayout.setVisibility(View.GONE);
                            } else {
                                addFriend = 0;
                                requestlayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // A pending outgoing request sets 1 and the "cancel request" label. Its absence sets 0 and
        // hides the request panel. This listener runs independently of the others, so the final
        // addFriend depends on the order of callbacks.
        mySentReqRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    addFriend = 1;
                    sendReqBtn.setText("cancel request");
                } else {
                    addFriend = 0;
                    requestlayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // An incoming request sets 2 and shows the confirm/decline panel. When the entry is
        // absent, this listener leaves the state and the panel as the other listeners set them.
        myFollowReqRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    addFriend = 2;
                    requestlayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Switches the label to unfollow, and addFriend to 3, only when the follow entry exists.
        // The label returns to follow through the click handlers after a successful delete.
        myFollowRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    addFriend = 3;
                    sendReqBtn.setText("unfollow");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        userPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the whole window ignore touches, so repeated taps cannot start several
                // lookups while the reads below are pending; a refusal or coming back clears it.
                ProfileActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.d(TAG, "Message Button is clicked");
                Intent messageIntent = new Intent(ProfileActivity.this, MessageActivity.class);
                // The target uid always goes with the intent. conv_key is added only when an
                // existing conversation is found.
                messageIntent.putExtra("user_key", uId);
                // The first step looks for accepted conversations with this user under the
                // viewer's own conversations node.
                Query checkAgainst = FirebaseDatabase.getInstance().getReference().child("conversations").child(myUid).child("accepted").orderByChild("conversationWith").equalTo(uId);
                checkAgainst.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Log.d(TAG, "Conversation already exists");
                            // Each child is one conversation. The first one without a topicId
                            // counts as a direct chat and is opened with its key. When all are
                            // topic-bound, the pending requests are searched once instead.
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                Conversations conversations = snapshot.getValue(Conversations.class);
                                if (conversations != null && conversations.getTopicId() == null) {
                                    Log.d(TAG, "The key of the conversation is:" + snapshot.getKey());
                                    // Clears any lock icon left by an earlier refused attempt
                                    // before the chat opens.
                                    messageBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    messageIntent.putExtra("conv_key", snapshot.getKey());
                                    startActivity(messageIntent);
                                    return;
                                }
                            }
                            //just to check if there are any conversations that are in requests
                            FirebaseDatabase.getInstance().getReference().child("conversations").child(myUid).child("requests").orderByChild("conversationWith").equalTo(uId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    for (DataSnapshot requestSnapshot : snapshot.getChildren()) {
                                        Conversations conversation = requestSnapshot.getValue(Conversations.class);
                                        if (conversation != null && conversation.getTopicId() == null) {
                                            Log.d(TAG, "The key of the conversation is:" + requestSnapshot.getKey());
                                            messageBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                            messageIntent.putExtra("conv_key", requestSnapshot.getKey());
                                            startActivity(messageIntent);
                                            return;
                                        }
                                    }
                                    // No direct conversation was found, so the viewed
                                    // user's startMessages setting decides. "all" opens
                                    // a new chat, "none" puts a lock icon on the button,
                                    // and "non_anon" opens only when the viewer's own
                                    // profileType is "public". An absent setting counts as "all".
                                    DatabaseReference start_messageRef = FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("settings").child("startMessages");
                                    start_messageRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            String start_messages = dataSnapshot.exists() ? dataSnapshot.getValue(String.class) : UserPreferenceFragment.START_ALL;
                                            if (start_messages.equals("all")) {
                                                startActivity(messageIntent);
                                            } else if (start_messages.equals("none")) {
                                                // The lock drawable goes in the right-hand slot of
                                                // setCompoundDrawablesWithIntrinsicBounds, after the
                                                // button text.
                                                messageBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_messages, 0);
                                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            } else if (start_messages.equals("non_anon")) {
                                                // For "non_anon", the viewer's own profile type is
                                                // read once to decide.
                                                FirebaseDatabase.getInstance().getReference().child("users").child(myUid).child("info").child("profileType").addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                        String profileType = dataSnapshot.getValue(String.class);
                                                        if (profileType.equals("public")) {
                                                            startActivity(messageIntent);
                                                        } else {
                                                            Toast.makeText(ProfileActivity.this, "The user has restricted the messages", Toast.LENGTH_SHORT).show();
                                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                            });
                        } else {
                            // With no accepted conversation at all, the same startMessages rules
                            // decide whether a new chat may start, and no conv_key is passed.
                            Log.d(TAG, "Conversation does not exist; Start a new conversation");
                            DatabaseReference start_messageRef = FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("settings").child("startMessages");
                            start_messageRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    String start_messages = dataSnapshot.exists() ? dataSnapshot.getValue(String.class) : UserPreferenceFragment.START_ALL;
                                    // An absent setting counts as "all". Values other than all, none
                                    // and non_anon match no branch, so nothing happens.
                                    if (start_messages.equals("all")) {
                                        Log.d(TAG, "Start Message Activity");
                                        startActivity(messageIntent);
                                    } else if (start_messages.equals("none")) {
                                        messageBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_messages, 0);
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    } else if (start_messages.equals("non_anon")) {
                                        FirebaseDatabase.getInstance().getReference().child("users").child(myUid).child("info").child("profileType").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                String profileType = dataSnapshot.getValue(String.class);
                                                // Only a "public" viewer profile may open the chat.
                                                // Any other type gets a toast instead.
                                                if (profileType.equals("public")) {
                                                    startActivity(messageIntent);
                                                } else {
                                                    Toast.makeText(ProfileActivity.this, "The user has restricted the messages for anonymous users", Toast.LENGTH_SHORT).show();
                                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
            }
        });

        // Read once. A public profile fills the detail views and loads the image, a private one
        // shows privateIdLayout instead, and a missing node is treated as a deleted account.
        DatabaseReference userInfoRef = db.getReference().child("users").child(uId).child("info");
        userInfoRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Info userInfo = snapshot.getValue(Info.class);
                if (userInfo != null) {
                    // The name, the request text, last seen and local time below are set for both
                    // public and private profiles. Only this block depends on the profile being
                    // public.
                    if (userInfo.getProfileType().equals("public")) {
                        Log.d(TAG, "Badge: " + userInfo.getBadge());
                        // A badge shows only when its number is positive and Values.ProfileBadges
                        // returns a display name for it. Otherwise both badge views are hidden.
                        if (userInfo.getBadge() > 0) {
                            String badgeName = Values.ProfileBadges.getDisplayName(ProfileActivity.this, userInfo.getBadge());
                            if (badgeName != null) {
                                badgeIv.setImageDrawable(Values.ProfileBadges.getBadgeResource(ProfileActivity.this, userInfo.getBadge()));
                                badgeTv.setText(Values.ProfileBadges.getDisplayName(ProfileActivity.this, userInfo.getBadge()));
                                badgeIv.setVisibility(View.VISIBLE);
                                badgeTv.setVisibility(View.VISIBLE);
                            } else {
                                badgeIv.setVisibility(View.GONE);
                                badgeTv.setVisibility(View.GONE);
                            }
                        } else {
                            badgeIv.setVisibility(View.GONE);
                            badgeTv.setVisibility(View.GONE);
                        }

                        // The progress bar is hidden here as well as after the image loads, so the
                        // details appear even if the image fetch fails.
                        loadingPb.setVisibility(View.GONE);
                        statusTv.setText(userInfo.getStatus());
                        // Turns web addresses and phone numbers in the status into tappable links.
                        // This relies on the movement method set earlier in onCreate.
                        Linkify.addLinks(statusTv, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                        genderTv.setText(userInfo.getGender());
                        DatabaseReference showLocationRef = FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("settings").child("showLocation");
                        showLocationRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // True shows the user's location; false or no stored flag shows
                                // the word hidden.
                                boolean showLocation = Boolean.TRUE.equals(dataSnapshot.getValue(Boolean.class));
                                if (showLocation) {
                                    locationTv.setText(userInfo.getLocation());
                                } else {
                                    locationTv.setText("hidden");
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                        // An age of zero or below shows as a dash instead of a number.
                        if (userInfo.getAge() > 0) {
                            ageTv.setText(String.valueOf(userInfo.getAge()));
                        } else {
                            ageTv.setText("-");
                        }
                        interestedInTv.setText(userInfo.getInterested());
                        regNameTv.setText(userInfo.getUsername());

                        //for loading image from firebase storage
                        pfpRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(final Uri uri) {
                                final String url = uri.toString();

                                GlideApp.with(getApplicationContext())
                                        .asBitmap()
                                        .load(uri.toString())
                                        .placeholder(R.drawable.default_pfp)
                                        .error(R.drawable.error_icon)
                                        .listener(new RequestListener<Bitmap>() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                // Returning false lets Glide show the error drawable
                                                // as it normally would.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                Log.d(TAG, "Firebase Storage: Image is fetched");
                                                loadingPb.setVisibility(View.GONE);
                                                final ConstraintLayout background = findViewById(R.id.profileParentLayout);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    // The bitmap is darkened with tintImage, passed to
                                                    // Constants.fastblur with the arguments 0.5f and 25,
                                                    // and used as the page background. setBackground
                                                    // needs API 16, so older devices get a flat Palette
                                                    // color instead.
                                                    Drawable drawable = new BitmapDrawable(getResources(), Constants.fastblur(ProfileActivity.this, tintImage(resource, 0xff7f7f7f), 0.5f, 25));
                                                    background.setBackground(drawable);
                                                } else {
                                                    onPalette(Palette.from(resource).generate(), background);
                                                }

                                                // Replaces the empty click handler set in onCreate.
                                                // Taps now open the already decoded bitmap in
                                                // PhotoFullPopupWindow.
                                                userImageIv.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        PhotoFullPopupWindow popUp = new PhotoFullPopupWindow(ProfileActivity.this, R.layout.popup_photo_full, view, null, resource);
                                                        Log.d(TAG, "PHOTO URL: " + url);
                                                    }
                                                });
                                                // Returning false lets Glide still place the bitmap
                                                // into userImageIv.
                                                return false;
                                            }
                                        })
                                        .into(userImageIv);

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failed URL lookup is only logged, and the placeholder stays in
                                // place.
                                Log.d(TAG, "Firebase Storage: Error occured, " + e.getMessage());
                            }
                        });
                    } else {
                        // Private profiles show this layout, and none of the public detail views
                        // are filled.
                        ConstraintLayout privateId = findViewById(R.id.privateIdLayout);
                        privateId.setVisibility(View.VISIBLE);
                    }
                    usernameTv.setText(userInfo.getName());
                    // Builds the panel text from display name and username. For example, name N
                    // and username u give "N(u) has sent you a follow request".
                    String follow_req = userInfo.getName() + "(" + userInfo.getUsername() + ")" + " has sent you a follow request";
                    mainFollowTv.setText(follow_req);

                    FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("lastSeen").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // lastSeen holds 1 while the user is online and a timestamp otherwise.
                            // A timestamp goes to GetTimeAgo for a relative string, and the value
                            // 1 shows online. With no value the label is left as it is.
                            if (!snapshot.exists()) {
                                return;
                            }
                            lastSeen = snapshot.getValue(Long.class).toString();
                            if (!lastSeen.equals("1")) {
                                lastSeen = GetTimeAgo.getTimeAgo(Long.parseLong(lastSeen), ProfileActivity.this);
                            } else {
                                lastSeen = "online";
                            }
                            lastSeenTv.setText(lastSeen);

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                    FirebaseDatabase.getInstance().getReference().child("users").child(uId).child("timezone").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // The stored zone ID sets the Calendar's zone, so the bar shows
                                // the viewed user's current local time with two-digit fields: 9 h
                                // 5 min gives 09:05. It is recomputed only when the stored zone
                                // changes.
                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(dataSnapshot.getValue(String.class)));
                                String localTime = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
                                userTimeTv.setText(localTime);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                } else {
                    //Account is deleted
                    usernameTv.setText("Deleted Account");
                    // Both buttons are hidden and made unclickable, so no follow or message action
                    // can target the missing account.
                    messageBtn.setClickable(false);
                    messageBtn.setVisibility(View.GONE);
                    sendReqBtn.setClickable(false);
                    sendReqBtn.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Fills the layout with the palette's dark vibrant color. Color.GRAY is used when the palette
     * has no such swatch, and a null palette leaves the background unchanged.
     */
    public static void onPalette(Palette palette, ViewGroup layout) {
        if (null != palette) {
            layout.setBackgroundColor(palette.getDarkVibrantColor(Color.GRAY));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the copy, block and report actions that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home acts like the back button. copy_profile breaks out of the switch, so it returns
        // false after copying; block and report return true.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.copy_profile:
                copyProfile();
                break;
            case R.id.block_btn:
                blockUser();
                return true;
            case R.id.report_btn:
                reportUser();
                return true;
        }
        return false;
    }

    private void copyProfile() {
        // The link is built from the viewed uid and placed on the clipboard as plain text with the
        // clip label userId.
        String profileUrl = "https://www.profiles.example/user/" + uId;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("userId", profileUrl);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(ProfileActivity.this, "Profile link is copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes a BlockedUsers object made with its no-argument constructor at
     * blocked/<viewer>/<viewed>, so blocking again overwrites the same entry. Only a successful
     * write shows the toast.
     */
    public void blockUser() {
        final BlockedUsers blockedUsers = new BlockedUsers();
        FirebaseDatabase.getInstance().getReference().child("blocked").child(myUid).child(uId).setValue(blockedUsers).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Toast.makeText(ProfileActivity.this, "The user has been blocked", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each reporter writes true at reports/users/<viewed>/<reporter>, so repeat reports from one
     * viewer collapse into one entry. Failures are only logged.
     */
    public void reportUser() {
        FirebaseDatabase.getInstance().getReference().child("reports").child("users").child(uId).child(myUid).setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Toast.makeText(ProfileActivity.this, "Thanks for reporting, action will be taken shortly", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Error occurred while reporting: " + e.getMessage());
            }
        });

    }

    //to tint the bitmap image
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        // Draws the source into a new ARGB_8888 bitmap of the same size through a
        // LightingColorFilter that multiplies and adds 0. Each RGB channel is scaled by the
        // color's channel over 255 while alpha is kept, so with 0xff808080 a red of 200 becomes
        // about 100. The input bitmap is not modified.
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(color, 0));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }
}
