/*
 * Lets the signed-in user write a topic, optionally attach a voice recording, choose whether to
 * post anonymously, and post it to the Firebase Realtime Database. onCreate wires every view and
 * listener. The record view drives startRecording, stopRecording and releaseRecorder, which share
 * mRecorder and fileName, and a finished recording switches type to "voice_note". The post button
 * first checks the user's ban entry. A voice note is then uploaded to Storage under the new topic
 * key before the topic is written, a text topic is written directly, and the topic is also listed
 * under the user's own node with a GeoFire location when one is set. Followed users are paged into
 * the tag list ten at a time, continuing after lastKey.
 */
package app.web.techxee.talkmour;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.Adapters.TagPeopleAdapter;
import app.web.techxee.talkmour.FirebaseData.Friends;
import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.FirebaseData.MyAddress;
import app.web.techxee.talkmour.FirebaseData.Topics;

import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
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
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class CreateTopicActivity extends BaseActivity {

    private static final String TAG = "CreateTopicActivityTAG";
    public static final String TOPIC_LINK="TOPIC_LINK";

    private EditText topicEt;
    private ImageView userImageIv;
    private TextView userNameTv;
    private Button postBtn;
    private RecyclerView tagRv;
    /**
     * The record button is bound to this view in onCreate, and the view's listener reports start,
     * finish, cancel and too-short events.
     */
    com.devlomi.record_view.RecordView recordView;
    com.devlomi.record_view.RecordButton recordButton;
    ProgressBar loadingPb;
    private Switch offensiveSwitch;
    ConstraintLayout createTopicLayout;

    /**
     * Page size used for both the first page and every later page of followed users.
     */
    private static final int TOTAL_ITEM_EACH_LOAD=10;
    /**
     * Raised once for each load-more request and lowered again when that request returns no
     * entries.
     */
    private int currentPage=0;
    FancyButton anonymousBtn;
    FancyButton youtBtn;

    FirebaseAuth mAuth;
    FirebaseDatabase db;
    String mUid;
    DatabaseReference followRef;

    TagPeopleAdapter tagPeopleAdapter;
    /**
     * Shared with the tag adapter. friendsId gains a key as soon as a follow entry is read, while
     * friends gains that user's Info only when the separate info read returns.
     */
    ArrayList<Info> friends=new ArrayList<>();
    ArrayList<String> friendsId=new ArrayList<>();
    /**
     * Stays empty unless a link extra arrives, in which case it holds two line breaks followed by
     * the link.
     */
    String topicLink="";
    /**
     * Set by the two author buttons. At post time it goes into the Topics object, stops the
     * location write, and is the value stored under the user's topic list.
     */
    boolean anonymous=false;
    /**
     * Starts as "text", and stopRecording is the only place that changes it. It chooses between
     * the upload branch and the plain-write branch when posting.
     */
    String type="text";

    /**
     * Path of the latest recording, set by recordSound. It stays null until the first recording
     * starts.
     */
    private String fileName = null;
    /**
     * Non-null only between recordSound and stopRecording or releaseRecorder.
     */
    private MediaRecorder mRecorder = null;

    SeekBar seekBar;
    ImageButton playBtn;
    /**
     * Replaced by a fresh player after each finished recording, and released in onDestroy.
     */
    MediaPlayer mMediaplayer;
    Handler myHandler;
    /**
     * Storage folder for voice notes. Each file is named by the topic key it belongs to.
     */
    StorageReference recordingRef;
    LinearLayout audioLayout;

    /**
     * Reposts itself every 100 ms and copies the player position in milliseconds into the seek
     * bar. The bar's maximum is set to the duration in milliseconds, so both use the same unit.
     * The loop ends only through removeCallbacks.
     */
    private Runnable UpdateAudioTime = new Runnable() {
        public void run() {
            seekBar.setProgress(mMediaplayer.getCurrentPosition());
            myHandler.postDelayed(this, 100);
        }
    };

    /**
     * Key of the last follow entry read. loadMoreData starts its next page just after it.
     */
    private String lastKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_topic);

        createTopicLayout = findViewById(R.id.createTopicLayout);
        mAuth=FirebaseAuth.getInstance();
        db=FirebaseDatabase.getInstance();
        // Needs a signed-in user, because getCurrentUser returns null when nobody is signed in.
        mUid=mAuth.getCurrentUser().getUid();

        // The image view is found further down in onCreate. The image is set inside an
        // asynchronous success callback, which runs on the main thread after onCreate has
        // returned.
        setDetails(mUid);
        tagRv=findViewById(R.id.tagRv);
        topicEt=findViewById(R.id.topicEt);

        audioLayout = findViewById(R.id.seekbarLayout);
        seekBar = audioLayout.findViewById(R.id.seekBar);
        playBtn = audioLayout.findViewById(R.id.playBtn);
        myHandler = new Handler();
        mMediaplayer = new MediaPlayer();

        recordingRef = FirebaseStorage.getInstance().getReference().child("topics").child("voice_topics");

        recordView = findViewById(R.id.record_view);
        recordView.setSoundEnabled(false);
        recordButton = findViewById(R.id.record_button);
        // Without this binding, presses on the button would not reach the record view's listener.
        recordButton.setRecordView(recordView);

        // Only onFinish keeps the recording. Cancel and a press shorter than a second both discard
        // it through releaseRecorder.
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                Log.d("RecordView", "onStart");
                startRecording();
            }

            @Override
            public void onCancel() {
                Log.d("RecordView", "onCancel");
                releaseRecorder();
            }

            @Override
            public void onFinish(long recordTime) {
                Log.d("RecordView", "onFinish");
                stopRecording();
            }

            @Override
            public void onLessThanSecond() {
                Log.d("RecordView", "onLessThanSecond");
                releaseRecorder();
                Toast.makeText(CreateTopicActivity.this,"Record time too small",Toast.LENGTH_SHORT).show();
            }
        });

        loadingPb=findViewById(R.id.loadingPb);

        // A shared link is placed after two line breaks, and the text field is prefilled with it.
        if(getIntent().getStringExtra(TOPIC_LINK)!=null){
            topicLink="\n\n"+getIntent().getStringExtra(TOPIC_LINK);
            topicEt.setText(topicLink);
        }

        topicEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        offensiveSwitch=findViewById(R.id.offensiveSwitch);
        postBtn=findViewById(R.id.postTopicBtn);
        userImageIv=findViewById(R.id.userImageIv);
        userNameTv=findViewById(R.id.usernameTv);
        youtBtn=findViewById(R.id.youBtn);
        anonymousBtn=findViewById(R.id.anonBtn);
        // The two author buttons mirror each other. The selected one gets white text on
        // btnBackround2, and the other gets black text on white.
        anonymousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anonymous=true;
                anonymousBtn.setTextColor(Color.WHITE);
                anonymousBtn.setBackgroundColor(getResources().getColor(R.color.btnBackround2));
                youtBtn.setTextColor(Color.BLACK);
                youtBtn.setBackgroundColor(Color.WHITE);
            }
        });
        youtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anonymous=false;
                anonymousBtn.setTextColor(Color.BLACK);
                anonymousBtn.setBackgroundColor(Color.WHITE);
                youtBtn.setTextColor(Color.WHITE);
                youtBtn.setBackgroundColor(getResources().getColor(R.color.btnBackround2));
            }
        });

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows progress and blocks touches on the whole window while posting. Each
                // refusal path below clears the flag again, and on success the activity finishes.
                loadingPb.setVisibility(View.VISIBLE);

                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // The ban entry is read once. A topic is written only when no ban entry exists for
                // this user.
                FirebaseDatabase.getInstance().getReference().child("ban").child("users").child(mUid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(!dataSnapshot.exists()){
                            DatabaseReference topicsRef = FirebaseDatabase.getInstance().getReference().child("topics");
                            DatabaseReference mTopicsRef = db.getReference().child("users").child(mUid).child("topics");

                            // The topic is built with three numeric fields set to 0.
                            // push().getKey() creates the key on the device, and that one key K is
                            // reused for topics/K, the Storage file voice_topics/K,
                            // topic_address/K and users/<uid>/topics/K.
                            String topic = topicEt.getText().toString();
                            Topics topics = new Topics(topic, 0, 0, 0, anonymous, mUid, offensiveSwitch.isChecked(), type);
                            String topicId = topicsRef.push().getKey();

                            if(type.equals("voice_note")){
                                // Builds a file URI from the recording path. This branch is
                                // reached only after stopRecording has seen a non-null fileName.
                                Uri uri = Uri.fromFile(new File(fileName).getAbsoluteFile());
                                // Only space characters are removed before the check. So "   " is
                                // refused, while a caption that holds a line break is accepted.
                                if (!topic.replace(" ","").equals("")) {
                                    // The topic is written once the upload ends, and only when
                                    // the upload succeeded.
                                    recordingRef.child(topicId).putFile(uri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                            if (!task.isSuccessful()) {
                                                Toast.makeText(CreateTopicActivity.this, "Sorry! some error occurred", Toast.LENGTH_SHORT).show();
                                                loadingPb.setVisibility(View.GONE);
                                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                return;
                                            }
                                            // Runs only after the upload succeeded, so topics/K is
                                            // written once the matching voice file exists.
                                            topicsRef.child(topicId).setValue(topics).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Toast.makeText(CreateTopicActivity.this, "Topic Posted", Toast.LENGTH_SHORT).show();
                                                    Intent intent = new Intent(CreateTopicActivity.this, MainActivity.class);
                                                    startActivity(intent);

                                                    loadingPb.setVisibility(View.GONE);
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Toast.makeText(CreateTopicActivity.this, "You cannot post voice notes without any caption. write something!", Toast.LENGTH_SHORT).show();
                                    loadingPb.setVisibility(View.GONE);

                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    return;
                                }
                            } else {
                                //Check for empty text
                                if (!topic.replace(" ","").equals("")) {
                                    // A text topic goes straight to topics/K, with no upload step.
                                    topicsRef.child(topicId).setValue(topics).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Toast.makeText(CreateTopicActivity.this, "Topic Posted", Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(CreateTopicActivity.this, MainActivity.class);
                                            startActivity(intent);

                                            loadingPb.setVisibility(View.GONE);

                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                            finish();
                                        }
                                    });
                                } else {
                                    Toast.makeText(CreateTopicActivity.this, "You cannot post empty topics", Toast.LENGTH_SHORT).show();
                                    loadingPb.setVisibility(View.GONE);

                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    return;
                                }
                            }

                            //Guard clause for unnecessary location call
                            boolean isLocationSet = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("locationSet", false);
                            if(isLocationSet){
                                // GeoFire stores the coordinates under topic_address, keyed by the
                                // topic id.
                                DatabaseReference topicAddressRef = FirebaseDatabase.getInstance().getReference().child("topic_address");
                                GeoFire geoFire = new GeoFire(topicAddressRef);

                                DatabaseReference addressRef = FirebaseDatabase.getInstance().getReference().child("users").child(mUid).child("info").child("address");
                                addressRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        // The address keeps latitude and longitude as strings, and
                                        // they are parsed to doubles here. A missing address and
                                        // an anonymous post both end in the "Location is not set"
                                        // toast, so anonymous topics never get a location.
                                        MyAddress myAddress = dataSnapshot.getValue(MyAddress.class);
                                        if (myAddress != null && !anonymous) {
                                            String lat = myAddress.getLattitude();
                                            String lng = myAddress.getLongitude();
                                            double latDouble = Double.valueOf(lat);
                                            double lngDouble = Double.valueOf(lng);

                                            // Failures here are only logged, and the topic itself
                                            // stays posted.
                                            geoFire.setLocation(topicId, new GeoLocation(latDouble, lngDouble), new GeoFire.CompletionListener() {
                                                @Override
                                                public void onComplete(String key, DatabaseError error) {
                                                    if (error != null) {
                                                        Log.d(TAG, "GEO LOCATION ERROR: " + error.getMessage());
                                                    }
                                                }
                                            });
                                        } else {
                                            Toast.makeText(CreateTopicActivity.this, "Location is not set", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                    }
                                });
                            }
                            // Runs as soon as the writes above have been started, without waiting
                            // for them. It records the topic id with the anonymous flag as its
                            // value.
                            mTopicsRef.child(topicId).setValue(anonymous);
                        } else {
                            Toast.makeText(CreateTopicActivity.this,"Sorry you cannot post topic when you're banned",Toast.LENGTH_SHORT).show();
                            loadingPb.setVisibility(View.GONE);

                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        });
        // Holds the user's follow list. Its child keys are the followed users' ids.
        followRef=db.getReference().child("users").child(mUid).child("follow_table").child("follow");
        // Hands over the same two lists that the data loaders later fill.
        displayTags(friends,friendsId);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the tour shows on the first visit. The flag is set to false right
        // after the tour starts, so it shows only once.
        boolean isFirstRun = prefs.getBoolean(FIRST_CREATE_RUN, true);

        if (isFirstRun) {
            displayAppTour();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FIRST_CREATE_RUN, false);
            editor.apply();
        }
    }
    /**
     * Preference key that records whether the tour has already been shown.
     */
    static final String FIRST_CREATE_RUN = "isFirstCreateRun";

    /**
     * Shows two prompts one after the other: first on the record button, then on the anonymous
     * button once the first is dismissed.
     */
    private void displayAppTour() {
        Log.d(TAG,"DisplayAppTour() called");

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                "Tap on THIS BUTTON to create a voice topic");
        // "Tap on " is 7 characters and "THIS BUTTON" is 11, so the span from 7 to 18 colours
        // exactly "THIS BUTTON".
        spanTxt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 7, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableStringBuilder spanTxt2 = new SpannableStringBuilder(
                "Select this to post Anonymously");
        // "Select this to post " is 20 characters and "Anonymously" is 11, so the span from 20 to
        // 31 covers the last word.
        spanTxt2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 20, 31, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Only built here. It is shown later, from the record-button prompt's dismiss callback.
        final MaterialTapTargetPrompt.Builder anonTarget = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(anonymousBtn)
                .setPrimaryText("Create Voice Topic")
                .setSecondaryText(spanTxt2)
                .setPromptFocal(new RectanglePromptFocal())
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                    }
                });

        MaterialTapTargetPrompt.Builder mtpTour = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(recordButton)
                .setPrimaryText("Create Voice Topic")
                .setSecondaryText(spanTxt)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        // show the anonymous button prompt next
                        if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                            anonTarget.show();
                        }
                    }
                });
        mtpTour.show();
    }

    @Override
    public void onBackPressed() {

        // A visible progress bar means a post is in flight. The pending Firebase tasks are not
        // cancelled here, so the user is only warned.
        if(loadingPb.getVisibility()==View.VISIBLE){
            Toast.makeText(CreateTopicActivity.this,"Topic still might keep uploading in the background!",Toast.LENGTH_SHORT).show();
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the seek bar updates and releases the player and a recording still under way.
        myHandler.removeCallbacks(UpdateAudioTime);
        mMediaplayer.release();
        releaseRecorder();
    }

    /**
     * The adapter must exist before loadData runs, because its callbacks call notifyDataSetChanged
     * on it. Scrolling near the end of the list triggers loadMoreData.
     */
    private void displayTags(ArrayList<Info> friends, ArrayList<String> friendsId) {
        tagPeopleAdapter=new TagPeopleAdapter(CreateTopicActivity.this,friends,friendsId);
        tagRv.setAdapter(tagPeopleAdapter);
        tagRv.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(CreateTopicActivity.this);
        tagRv.setLayoutManager(linearLayoutManager);
        tagRv.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreData();
            }
        });

        loadData();
    }
    private void loadData(){
        Log.d(TAG, "Inside the loadData()");

        // A persistent listener rather than a single read, so it stays attached after the first
        // result.
        followRef.limitToFirst(TOTAL_ITEM_EACH_LOAD).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // For each entry: the key becomes lastKey and joins friendsId, then a one-time
                // read of that user's info adds an Info to friends and refreshes the list. Entries
                // whose value maps to null are skipped.
                for(DataSnapshot data : dataSnapshot.getChildren()){
                    Friends friendss = data.getValue(Friends.class);
                    if (friendss != null) {
                        String userId = data.getKey();
                        lastKey = userId;

                        friendsId.add(userId);
                        Log.d(TAG, "Friend UID: " + userId);

                        DatabaseReference infoRef = db.getReference().child("users").child(userId).child("info");

                        infoRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot infoSnapshot) {
                                Info info = infoSnapshot.getValue(Info.class);
                                friends.add(info);
                                tagPeopleAdapter.notifyDataSetChanged();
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
    }

    private void loadMoreData(){

        currentPage++;

        Log.d(TAG, "Inside the loadMoreData()");
        Log.d(TAG, "Last Key:" +lastKey);

        // Keys compare as strings, and appending "1" starts the page just past the previous one.
        // For example, lastKey "abc" starts at "abc1", which sorts after "abc", so "abc" is not
        // loaded twice.
        followRef.limitToFirst(TOTAL_ITEM_EACH_LOAD).orderByKey().startAt(lastKey+"1").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An empty page shows a toast and undoes the page increment made above.
                if(!dataSnapshot.hasChildren()){
                    Toast.makeText(CreateTopicActivity.this, "No more questions", Toast.LENGTH_SHORT).show();
                    currentPage--;
                }

                for(DataSnapshot data : dataSnapshot.getChildren()){
                    Friends friendss = data.getValue(Friends.class);
                    if (friendss != null) {
                        String userId = data.getKey();
                        lastKey = userId;
                        friendsId.add(userId);
                        Log.d(TAG, "Friend UID: " + userId);

                        DatabaseReference infoRef = db.getReference().child("users").child(userId).child("info");

                        infoRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot infoSnapshot) {
                                Info info = infoSnapshot.getValue(Info.class);
                                friends.add(info);
                                tagPeopleAdapter.notifyDataSetChanged();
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

    }

    /**
     * Always appends at the end of the whole text, whatever the cursor position, because setText
     * replaces the full content.
     */
    public void addTagInTopic(String userId){
        String oldText=topicEt.getText().toString();
        // A tag is a space, the database root URL, "/users/" and the user id. removeTagInTopic
        // must build exactly the same string, or the tag cannot be removed.
        String newText=" "+FirebaseDatabase.getInstance().getReference().toString()+"/users/"+userId;
        topicEt.setText(oldText+newText);
    }

    public void removeTagInTopic(String userId){
        String oldText=topicEt.getText().toString();
        // Removes every occurrence of the exact tag string built by addTagInTopic.
        oldText=oldText.replace(" "+FirebaseDatabase.getInstance().getReference().toString()+"/users/"+userId,"");
        topicEt.setText(oldText);
    }

    /**
     * Loads the avatar from thumb_images/<uid> through its download URL, with a placeholder while
     * it loads. The name uses a persistent listener, so later name changes show up live.
     */
    public void setDetails(String uid){
        // A local lookup that shadows the field of the same name. The field is assigned separately
        // in onCreate.
        final TextView userNameTv=findViewById(R.id.usernameTv);

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();

        StorageReference thumbRef = storageRef.child("thumb_images").child(uid);

        thumbRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Picasso.get().load(uri.toString()).placeholder(R.drawable.ic_default_user).into(userImageIv);
                Log.d(TAG,"Firebase Storage: Image is fetched");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG,"Firebase Storage: Error occured, "+e.getMessage());
            }
        });

        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("info").child("name");

        usersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                userNameTv.setText(dataSnapshot.getValue(String.class));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * If any of the three permissions is missing, they are requested with code 1 and nothing is
     * recorded for this press. The screen is kept on in both cases.
     */
    private void startRecording() {
        if (Values.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            recordSound();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * MediaRecorder needs its calls in order: source, then format, then output file and encoder,
     * then prepare, then start. The file goes to <cache>/Voice/Topics/<current millis>.3gp.
     */
    private void recordSound() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        final File dir = new File(getCacheDir() + "/Voice/Topics");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Toast.makeText(getApplicationContext(), "Error creating directory, please check if the required permissions are granted", Toast.LENGTH_LONG).show();
            }
        }
        // fileName is set before prepare. If prepare fails, the recorder is released but the path
        // remains.
        fileName = (getCacheDir() + "/Voice/Topics/" + System.currentTimeMillis() + ".3gp");

        Log.d("filename", fileName);

        mRecorder.setOutputFile(fileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            releaseRecorder();
        }
    }

    private void stopRecording() {
        // When no recorder was started, for example while permissions were being requested, the
        // stop call fails and this catch absorbs it.
        try {
            mRecorder.stop();
            mRecorder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRecorder = null;

        // A recording path from this or an earlier recording turns the post into a voice note.
        if(fileName != null){
            type = "voice_note";
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The player shows only once a recording file name exists. Each finished recording
        // replaces the play listener and the player, so the button always plays the latest file.
        if(fileName != null){
            audioLayout.setVisibility(View.VISIBLE);
            myHandler.removeCallbacks(UpdateAudioTime);
            mMediaplayer.release();
            mMediaplayer = new MediaPlayer();
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  playAudio(fileName);
                }
            });
        }
    }

    /**
     * Ends a recording that is not kept (cancelled, too short or not started) and lets the screen
     * sleep again.
     */
    private void releaseRecorder() {
        // The null check lets this run even when nothing is recording, as happens for cancel,
        // too-short presses and onDestroy.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs on each play-button press with the latest recording path. A new Handler-driven seek
     * update starts with playback and stops with pause or completion.
     */
    private void playAudio(String fileName) {
        File file = new File(fileName);

        final File dir = new File(getCacheDir() + "/Voice/Topics");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Toast.makeText(getApplicationContext(), "Error creating directory, please check if the required permissions are granted", Toast.LENGTH_LONG).show();
            }
        }

        // When the file exists, the player is given the file and prepared, and the seek bar's
        // maximum becomes its duration in milliseconds.
        if (file.exists()) {
            try {
                mMediaplayer.setDataSource(fileName);
                mMediaplayer.prepare();
                seekBar.setMax(mMediaplayer.getDuration());
                playBtn.setImageResource(R.drawable.ic_play_circle);
            } catch (Exception e) {
                Log.e(TAG, "Error preparing file to play: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // When the file is missing, storage permission is asked for with code 99, and preparation
        // is still attempted. A failure releases the player.
        if (!file.exists()) {
            askPermissions(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            try {
                mMediaplayer.setDataSource(fileName);
                mMediaplayer.prepare();
                seekBar.setMax(mMediaplayer.getDuration());
            } catch (Exception e) {
                mMediaplayer.release();
                Log.e(TAG, "Error preparing file to play: " + e.getMessage());
                e.printStackTrace();
            }
            playBtn.setImageResource(R.drawable.ic_play_circle);
        } else {
            try {
                // Toggles playback. Pausing stops the seek updates, and starting schedules the
                // first update 100 ms later.
                if (mMediaplayer.isPlaying()) {
                    mMediaplayer.pause();
                    myHandler.removeCallbacks(UpdateAudioTime);
                    playBtn.setImageResource(R.drawable.ic_play_circle);
                } else {
                    mMediaplayer.start();
                    myHandler.postDelayed(UpdateAudioTime, 100);
                    playBtn.setImageResource(R.drawable.ic_pause_circle);
                }
            } catch (IllegalStateException e) {
                // On a player state error the seek bar returns to 0, the player is released and
                // the updates stop.
                seekBar.setProgress(0);
                mMediaplayer.release();
                myHandler.removeCallbacks(UpdateAudioTime);
                Log.e(TAG, "Error occurred in playback:\nMessage: " + e.getMessage() + "\nCause:" + e.getCause());
                Log.e(TAG, "Error occurred in playback:" + e);
                e.printStackTrace();
            }
        }

        // At the end of playback the updates stop, the bar returns to 0, and the button shows play
        // again.
        mMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                myHandler.removeCallbacks(UpdateAudioTime);
                seekBar.setProgress(0);
                playBtn.setImageResource(R.drawable.ic_play_circle);
            }
        });
    }

    /**
     * Requests only when at least one permission is missing, always with request code 99.
     */
    public void askPermissions(Context context, String... permissions) {
        if (!Values.hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 99);
        }
    }
}
