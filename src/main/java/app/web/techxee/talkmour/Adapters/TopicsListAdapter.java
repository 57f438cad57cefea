/*
 * Shows a feed that mixes topic posts and native ads in a RecyclerView. mTopics holds both kinds
 * of item, and topicIds holds each topic's database key at the same index. getItemViewType checks
 * each item's class to pick a layout. onBindViewHolder either fills an ad view or hands a Topics
 * item to TopicsViewHolder.bindTopic. bindTopic starts asynchronous Firebase reads for the
 * poster's name, picture, location and the current user's like and dislike state. It also wires
 * the options menu, the vote toggles, the offensive-content cover and voice-note playback. The
 * caller owns both lists and must call dataUpdated after changing them; remove changes them in
 * place.
 */
package app.web.techxee.talkmour.Adapters;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.CreateTopicActivity;
import app.web.techxee.talkmour.FirebaseData.AppInfo;
import app.web.techxee.talkmour.FirebaseData.Conversations;
import app.web.techxee.talkmour.FirebaseData.Topics;
import app.web.techxee.talkmour.GetTimeAgo;
import app.web.techxee.talkmour.GlideApp;
import app.web.techxee.talkmour.MainActivity;
import app.web.techxee.talkmour.MessageActivity;
import app.web.techxee.talkmour.ProfileActivity;
import app.web.techxee.talkmour.R;
import app.web.techxee.talkmour.TopicDisplay;
import app.web.techxee.talkmour.UserSettingsActivity;
import app.web.techxee.talkmour.Values;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.LocationCallback;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.sackcentury.shinebuttonlib.ShineButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every topic row reads its key with topicIds.get(position), so the key at index i must belong to
 * the Topics item at index i of mTopics.
 */
public class TopicsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "TopicsListAdapterTAG";
    /**
     * The two view-type values are decided only by the item's class in getItemViewType. Any value
     * other than the ad type falls back to the topic layout.
     */
    private static final int TOPIC_VIEW_TYPE = 0;
    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    /**
     * Read once when the adapter is built. The vote references, the delete-item check, the
     * notification path and the profile-type lookup all use this value, not a fresh read.
     */
    String userId = FirebaseAuth.getInstance().getUid();
    private Context mContext;

    /**
     * Holds UnifiedNativeAd and Topics objects in display order. The constructor stores the
     * caller's list reference, so the caller's later edits show up after dataUpdated.
     */
    private ArrayList<Object> mTopics;
    private FirebaseDatabase mDb;
    /**
     * Parallel to mTopics by position. remove deletes from both lists so they stay the same
     * length.
     */
    private ArrayList<String> topicIds;
    /**
     * Refreshed from the "offensive_filter" preference (default true) on every topic bind, just
     * before bindTopic reads it to decide whether to show the cover.
     */
    private boolean filterOn;
    float dX;
    float dY;
    /**
     * Constructor
     */
    public TopicsListAdapter(Context context, ArrayList<Object> topics, ArrayList<String> ids) {
        // Keeps references to the given lists rather than copies, so the adapter and its creator
        // share the same data.
        this.mContext = context;
        this.mTopics = topics;
        this.mDb = FirebaseDatabase.getInstance();
        topicIds=ids;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad rows get topic_native_ad_layout. Every other view type gets topics_lv_layout wrapped
        // in a TopicsViewHolder, which matches the casts in onBindViewHolder.
        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                View unifiedNativeLayoutView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.topic_native_ad_layout, parent, false);
                return new UnifiedNativeAdViewHolder(unifiedNativeLayoutView);
            case TOPIC_VIEW_TYPE:
                // fall through
            default:
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.topics_lv_layout, parent, false);
                return new TopicsViewHolder(view);
        }
    }

    /**
     * Redraws every row. Use this after adding, removing or reordering items in the shared lists.
     */
    public void dataUpdated() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The type is worked out again from the item at this position, so each cast below matches
        // the holder that onCreateViewHolder built for that type.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                Log.d(TAG, "Unified Ad View type");
                UnifiedNativeAd nativeAd = (UnifiedNativeAd) mTopics.get(position);
                populateNativeAdView(nativeAd, ((UnifiedNativeAdViewHolder) holder).getAdView());
                break;
            case TOPIC_VIEW_TYPE:
                TopicsViewHolder topicsViewHolder = (TopicsViewHolder) holder;
                Topics topic = (Topics) mTopics.get(position);
                if (topic != null) {

                    // Holders are reused, so any image load still running for the previous topic
                    // is cancelled and the default avatar is restored before the new topic's
                    // picture is requested.
                    Glide.with(mContext).clear(topicsViewHolder.userImageIv);
                    topicsViewHolder.userImageIv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_default_user));
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // Read here on every bind so a preference change applies to rows as they
                    // scroll back into view.
                    filterOn = sharedPreferences.getBoolean("offensive_filter", true);
                    // The key passed here is the same one bindTopic later reads again with
                    // topicIds.get(position).
                    topicsViewHolder.bindTopic(topic, topicIds.get(position), position);
                }
            default:
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only a UnifiedNativeAd counts as an ad. Anything else is treated as a topic and later
        // cast to Topics.
        return (mTopics.get(position) instanceof UnifiedNativeAd) ? UNIFIED_NATIVE_AD_VIEW_TYPE : TOPIC_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "Item count: " + mTopics.size());

        return mTopics.size();
    }

    /**
     * Removes by equality, not by index: List.remove(Object) drops the first equal element from
     * each list. A full redraw follows because no position is known.
     */
    public void remove(Topics topics, String topicKey) {

        mTopics.remove(topics);
        topicIds.remove(topicKey);
        notifyDataSetChanged();
    }
    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView   the view to be populated
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getIcon() == null) {
            // INVISIBLE keeps the icon's space in the layout, so ads with and without an icon line
            // up the same way. The same holds for the rating and advertiser views below.
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((CircleImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Registers each asset view with the UnifiedNativeAdView once, when the holder is created.
     * That way populateNativeAdView only has to set values on every bind.
     */
    public class UnifiedNativeAdViewHolder extends RecyclerView.ViewHolder {

        private UnifiedNativeAdView adView;

        public UnifiedNativeAdView getAdView() {
            return adView;
        }

        UnifiedNativeAdViewHolder(View view) {
            super(view);
            // The inflated layout must contain ad_view and every child id looked up below, or the
            // setters receive null views.
            adView = view.findViewById(R.id.ad_view);

            // The MediaView will display a video asset if one is present in the ad, and the
            // first image asset otherwise.
            adView.setMediaView(adView.findViewById(R.id.media_view));

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body_text));
            adView.setCallToActionView(adView.findViewById(R.id.add_call_to_action));
            adView.setIconView(adView.findViewById(R.id.adv_icon));
            adView.setStarRatingView(adView.findViewById(R.id.star_rating));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        }
    }


    /**
     * Opens MessageActivity for the poster of a topic. The intent carries the poster's uid, the
     * topic key and the anon flag, which callers set to the topic's secret flag. A conversation
     * key is added only when the current user already has a conversation for this topic.
     */
    private void sendMessage(final String topicKey, final String uId, boolean anon) {
         final Intent messageIntent = new Intent(mContext, MessageActivity.class);
        messageIntent.putExtra("user_key", uId);
        messageIntent.putExtra("topic_key", topicKey);
        messageIntent.putExtra("anon_key", anon);
        String currentUserId = FirebaseAuth.getInstance().getUid();


        // Filters the current user's conversations by their topicId field and reads the result
        // once. Nothing happens if the read is cancelled.
        FirebaseDatabase.getInstance().getReference().child("conversations").child(currentUserId).child("accepted").orderByChild("topicId").equalTo(topicKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The first stored conversation tied to this topic opens the chat with
                        // its key as conv_key.
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            Conversations conversation = ds.getValue(Conversations.class);
                            if (conversation != null && conversation.getTopicId() != null) {
                                Log.d(TAG, "The key of the conversation is:" + ds.getKey());
                                messageIntent.putExtra("conv_key", ds.getKey());
                                mContext.startActivity(messageIntent);
                                return;
                            }
                        }
                        // first message: with no such conversation, the poster's message
                        // settings decide.
                        final FirebaseDatabase database = FirebaseDatabase.getInstance();
                        // Reads the poster's startMessages setting under
                        // users/<uid>/settings to decide whether a new chat may be
                        // opened.
                        database.getReference().child("users").child(uId).child("settings").child("startMessages").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                String option = dataSnapshot.exists() ? dataSnapshot.getValue(String.class) : UserSettingsActivity.START_ALL;
                                // "all" opens the chat, "none" shows a lock toast, and
                                // "non_anon" depends on the sender's profile type. Any
                                // other value does nothing. An absent setting counts as "all".
                                if (option.equals("all")) {
                                    mContext.startActivity(messageIntent);
                                } else if (option.equals("none")) {
                                    Toast.makeText(mContext, "This user has locked their chat", Toast.LENGTH_SHORT).show();
                                } else if (option.equals("non_anon")) {
                                    //check the profile type of the current user
                                    database.getReference().child("users").child(userId).child("info").child("profileType").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            String type = dataSnapshot.getValue(String.class);
                                            if (type.equals("public")) {
                                                mContext.startActivity(messageIntent);
                                            } else {
                                                Toast.makeText(mContext, "The user has restricted the messages", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Holds one topic row's views plus its own MediaPlayer and seek-bar updater. bindTopic runs on
     * every bind and replaces all click listeners, so each listener always refers to the topic
     * currently shown.
     */
    public class TopicsViewHolder extends RecyclerView.ViewHolder {

        public TextView usernameTv;
        public TextView topicTextTv;
        public TextView locationTv;
        public TextView timeTv;
        public TextView topicOptionsTv;
        public LinearLayout audioLayout;
        MediaPlayer mMediaplayer;
        SeekBar seekBar;
        ImageButton playBtn;
        /**
         * Posts UpdateAudioTime every 100 ms while a voice note plays. pause and the completion
         * listener stop those repeats.
         */
        private Handler myHandler = new Handler();
        private View mView;
        /**
         * Hides the adapter's mContext. Code inside this holder uses the context of the inflated
         * view.
         */
        private Context mContext;
        private CircleImageView userImageIv;
        /** The poster's name listener of the topic this row shows, removed when it is bound again. */
        private DatabaseReference nameRef;
        private ValueEventListener nameListener;

        /**
         * Constructor
         */
        public TopicsViewHolder(final View view) {
            super(view);
            //initializing variables
            mView = view;
            usernameTv = view.findViewById(R.id.usernameTv);
            topicTextTv = view.findViewById(R.id.topicTextTv);
            // Long topics are cut to six lines and end with an ellipsis in the list. The full text
            // is reachable through the item click.
            topicTextTv.setMaxLines(6);
            topicTextTv.setEllipsize(TextUtils.TruncateAt.END);
            locationTv = view.findViewById(R.id.locationTv);
            timeTv = view.findViewById(R.id.timestampTv);
            mContext = view.getContext();
            userImageIv = view.findViewById(R.id.userImg);
            topicOptionsTv = view.findViewById(R.id.topicOptionsTv);
            seekBar = view.findViewById(R.id.seekBar);
            audioLayout = view.findViewById(R.id.seekbarLayout);
            // The play button and seek bar are looked up inside seekbarLayout, the container that
            // setTopic shows or hides as a whole.
            playBtn = audioLayout.findViewById(R.id.playBtn);
            seekBar = audioLayout.findViewById(R.id.seekBar);

        }

        /**
         * Fills the row in this order: topic body, click listeners, avatar, name and location
         * (only for non-secret topics), time, counters, vote buttons and the offensive cover. Most
         * of these start their own asynchronous reads.
         */
        public void bindTopic(final Topics topics, final String id, final int position) {
            setTopic(topics.getText(), topics.getType(), topicIds.get(position));
            topicOptionsTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The secret flag reaches sendMessage as the anon extra.
                    showOptions(id, topics, position, topics.isSecret());
                }
            });

            userImageIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A secret topic never opens the poster's profile, so the poster's uid is not
                    // exposed through this click.
                    if (!topics.isSecret()) {
                        Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                        profileIntent.putExtra("USER_UID", topics.getUid());
                        mContext.startActivity(profileIntent);
                    } else {
                        Toast.makeText(mContext, "The user who posted this is anonymous", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // set on click listener for the item view
            itemView.setOnClickListener(new MyOnClickListener(topics, id));

            // Also called for secret topics. getImage then turns the URL into null, so the real
            // picture is never loaded into the row.
            setUserImage(topics.getUid(), userImageIv, topics.isSecret());
            // A recycled row drops the name listener and the location of the topic it showed
            // before.
            if (nameRef != null) {
                nameRef.removeEventListener(nameListener);
                nameRef = null;
            }
            locationTv.setText(null);
            if (!topics.isSecret()) {
                // Name and location are only looked up for public topics. Secret topics show
                // "Anonymous" and have their image request cleared.
                setUsername(topics.getUid(), usernameTv, position);
                setLocation(topicIds.get(position), locationTv);
            } else {
                usernameTv.setText("Anonymous");
                GlideApp.with(mContext).clear(userImageIv);
            }

            setTime(topics.getTimestampCreatedLong(), mContext, timeTv);

            Log.d("Inside View holder", id);
            setLikes(topics.getLikes(), id, mView.findViewById(R.id.likeBtn));
            setDislikes(topics.getDislikes(), id, mView.findViewById(R.id.dislikeBtn));
            setComments(topics.getComments());

            // Both references point at the current user's per-topic vote entries. The click
            // listeners below capture them, so a tap always toggles this topic's vote.
            final DatabaseReference likesRef = FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("likes").child(id);
            final DatabaseReference dislikeRef = FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("dislikes").child(id);

            mView.findViewById(R.id.likeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    addToLikes(likesRef, mView.findViewById(R.id.likeBtn), mView.findViewById(R.id.likesTv));
                }
            });


            mView.findViewById(R.id.dislikeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    addToDislikes(dislikeRef, mView.findViewById(R.id.dislikeBtn), mView.findViewById(R.id.dislikesTv));
                }
            });

            Log.d(TAG, "Topic text" + topics.getText());
            // The cover is shown only when the topic is flagged offensive and the user's filter
            // preference is on (it is on by default).
            if (topics.isOffensive() && filterOn) {


                final ConstraintLayout offensiveLayout = mView.findViewById(R.id.coverLayout);
                offensiveLayout.setVisibility(View.VISIBLE);
                // Opaque again, as the row may have shown a topic whose cover was faded out.
                offensiveLayout.setAlpha(1.0f);

                offensiveLayout.findViewById(R.id.showTopic).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fades the cover to fully transparent over 500 ms with an accelerating
                        // curve. The cover's visibility is left unchanged.
                        offensiveLayout.animate().alpha(0.0f).setDuration(500).setInterpolator(new AccelerateInterpolator()).start();
                    }
                });
                TextView topicSettingsTv = offensiveLayout.findViewById(R.id.topicSettings);
                topicSettingsTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent settingsIntent = new Intent(mContext, UserSettingsActivity.class);
                        mContext.startActivity(settingsIntent);
                    }
                });


            } else {
                // Hidden explicitly so a reused row that last showed an offensive topic does not
                // keep its cover.
                ConstraintLayout offensiveLayout = mView.findViewById(R.id.coverLayout);
                offensiveLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the popup for a topic. Owners get an extra delete item, and the notification
         * item's title follows a live database value. Each menu action is handled in the click
         * listener below.
         */
        public void showOptions(final String topicId, final Topics topic, final int position, final boolean secret) {
            //Creating the instance of PopupMenu
            final PopupMenu popup = new PopupMenu(mContext, topicOptionsTv);
            if (topic.getUid().equals(userId)) {
                // No group, item id 99, no order. The id 99 is matched by case 99 in the click
                // handler.
                popup.getMenu().add(Menu.NONE, 99, Menu.NONE, "Delete topic");
            }
            // Under notify/<topicId>/<userId>, an entry that exists means the current user is
            // subscribed to this topic.
            final DatabaseReference notificationsRef = FirebaseDatabase.getInstance().getReference().child("notify").child(topicId).child(userId);
            // A continuous listener, so the item title flips between "Stop" and "Get
            // notifications" whenever the subscription changes. It depends on notifications_btn
            // coming from topics_menu, which is inflated below.
            notificationsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        //user is getting notifcations
                        popup.getMenu().findItem(R.id.notifications_btn).setTitle("Stop notifications");
                    } else {
                        popup.getMenu().findItem(R.id.notifications_btn).setTitle("Get notifications");
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            //Inflating the Popup using xml file
            popup.inflate(R.menu.topics_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.share_topic_btn:
                            // Sends a link built from the topic key to CreateTopicActivity in the
                            // TOPIC_LINK extra, so a new topic can be started with it.
                            String link = "https://www.chat-site.example/topic/" + topicId;
                            Intent intent = new Intent(mContext, CreateTopicActivity.class);
                            intent.putExtra("TOPIC_LINK", link);
                            mContext.startActivity(intent);
                            return true;
                        case R.id.copy_profile:
                            String profileLink = "https://www.chat-site.example/user/" + topic.getUid();
                            ClipboardManager clipboard1 = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip1 = ClipData.newPlainText("userId", profileLink);
                            clipboard1.setPrimaryClip(clip1);
                            Toast.makeText(mContext, "Profile link is copied", Toast.LENGTH_SHORT).show();
                            return true;
                        case R.id.copy_link_btn:
                            Log.d(TAG, "Options menu: copy link button is clicked");
                            String topic_link = "https://www.chat-site.example/topic/" + topicId;
                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("topicId", topic_link);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(mContext, "Topic link is copied", Toast.LENGTH_SHORT).show();
                            return true;
                        case R.id.copy_text_btn:
                            Log.d(TAG, "Options menu: copy text button is clicked");
                            // Copies whatever the TextView shows right now. For rows that display
                            // update text, that text is what gets copied.
                            String topicText = topicTextTv.getText().toString();
                            ClipboardManager clipboard2 = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip2 = ClipData.newPlainText("topicText", topicText);
                            clipboard2.setPrimaryClip(clip2);
                            Toast.makeText(mContext, "Topic text is copied", Toast.LENGTH_SHORT).show();
                            return true;
                        case 99:
                            //delete the topic
                            deleteTopic(topicId, topic);
                            return true;
                            case R.id.notifications_btn:

                            // Reads the subscription once and flips it: an existing entry is
                            // removed, a missing one is set to true. The toast appears only after
                            // the write succeeds.
                            notificationsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        notificationsRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Toast.makeText(mContext, "You'll not receive notifications for this topic anymore", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        //user is not getting notifications for the topic
                                        notificationsRef.setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Toast.makeText(mContext, "You'll now receive notifications for this topic", Toast.LENGTH_SHORT).show();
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
                            // Passes the topic's secret flag so MessageActivity knows the chat was
                            // started from an anonymous topic.
                            sendMessage(topicId, topic.getUid(), secret);
                            Log.d(TAG, "Options menu: Send button is clicked");
                            return true;
                        default:
                            return false;
                    }
                }


            });
            popup.show();//showing popup menu
        }

        /**
         * Removes topics/<topicKey> from the database. The completion listener runs whether the
         * removal succeeded or failed, and it then drops the topic from both adapter lists.
         */
        public void deleteTopic(String topicKey, final Topics topic) {
            //delete from topics collection in firebase
            mDb.getReference().child("topics").child(topicKey).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    remove(topic, topicKey);
                    Toast.makeText(mContext, "Deleted", Toast.LENGTH_SHORT).show();

                }
            });

        }

        /**
         * Picks the row body from the topic type: "text" shows the text, "voice_note" shows the
         * text plus a player, and any other type shows update text when a newer app version is
         * published.
         */
        void setTopic(String txt, String type, final String topicId) {

            // Hidden first so a reused row from a voice note does not keep its player controls for
            // a text topic, nor its player: that one stops and is released.
            audioLayout.setVisibility(View.GONE);
            if (mMediaplayer != null) {
                myHandler.removeCallbacks(UpdateAudioTime);
                mMediaplayer.release();
                mMediaplayer = null;
            }
            if (type.equals("text")) {
                // normal topic without attachments
                topicTextTv.setText(txt);
            } else if (type.equals("voice_note")) {
                topicTextTv.setText(txt);
                //show play audio option
                audioLayout.setVisibility(View.VISIBLE);
                // A fresh MediaPlayer in the idle state for each voice-note bind. playAudio sets
                // its data source and prepares it when the play button is pressed.
                mMediaplayer = new MediaPlayer();
                playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio(topicId);
                    }
                });
            } else {
                //changelog: compare the published version code with the current app version
                FirebaseDatabase.getInstance().getReference().child("app_info").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        AppInfo info = dataSnapshot.getValue(AppInfo.class);

                        //get application version code
                        try {
                            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getApplicationContext().getPackageName(), 0);
                            // Example: an installed code of 12 with app_info version 13 shows the
                            // update text followed by the link. A published version of 12 leaves
                            // the body empty.
                            long versionCode = pInfo.versionCode;

                            Log.d(TAG,"The app version and recieved versions are:"+versionCode+"  "+info.getVersion());
                            if (info.getVersion() > versionCode) {
                                //show the update text
                                topicTextTv.setText(String.format("%s %s", info.getUpdate_text(), info.getLink()));
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


                // Blanks the body straight away. The asynchronous version check above may fill it
                // in later.
                topicTextTv.setText(Html.fromHtml(""));
            }
        }

        /**
         * Plays the voice note for this topic from a cache file. If the file is cached, the player
         * is prepared from it and then the later branch toggles play and pause. If not, the file
         * is downloaded from Storage and playback starts once the download succeeds.
         */
        private void playAudio(String topicId) {

            //check if file exists in caches
            StorageReference mVoiceRef = FirebaseStorage.getInstance().getReference().child("topics").child("voice_topics").child(topicId);
            Log.d(TAG, "Voice reference:" + mVoiceRef.getPath());
            Log.d(TAG, "Voice reference:" + mVoiceRef.getDownloadUrl());
            Log.d(TAG, "Voice reference:" + mVoiceRef.getBucket());
            // Shows a toast when storage permission is missing. The method goes on either way.
            if (!Values.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, "please grant storage permission first", Toast.LENGTH_SHORT).show();

            }

            // Example: topic key "abc" maps to <cacheDir>/topics/voice_topics/abc.3gp, the same
            // file the Storage download writes into.
            final String location = mContext.getCacheDir() + "/topics/voice_topics/" + topicId + ".3gp";
            final File file = new File(location);
            File dir = new File(mContext.getCacheDir() + "/topics/voice_topics");
            // mkdirs creates any missing parent folders. On failure it only shows a long toast.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Toast.makeText(FacebookSdk.getApplicationContext(), "Error creating directory, please check if the required permissions are granted", Toast.LENGTH_LONG).show();
                }
            }

            if (file.exists()) {
                playBtn.setImageResource(R.drawable.ic_play_circle);
                try {
                    mMediaplayer.setDataSource(location); // Go to Initialized state
                    mMediaplayer.prepare(); // Now it is in Prepared state
                    seekBar.setMax(mMediaplayer.getDuration());
                    seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                    playBtn.setImageResource(R.drawable.ic_play_circle);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing file to play: " + e.getMessage());
                    e.printStackTrace();

                }
            }
            // Not cached yet: when the context is MainActivity, it first asks for storage
            // permission, then downloads the note to the cache path.
            if (!file.exists()) {
                //Now, the voice note is not found in cache memory
                if (mContext instanceof MainActivity) {
                    Log.d(TAG, "ctx is instance of MessageActivity");
                    ((MainActivity) mContext).askPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }


                // A row bound again, or left for the topic's page, while the note downloads has
                // released this player, so the download then plays nothing.
                final MediaPlayer player = mMediaplayer;
                mVoiceRef.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        if (player != mMediaplayer) {
                            return;
                        }

                        try {
                            Log.d(TAG, "Media downloaded ");
                            playBtn.setImageResource(R.drawable.ic_play_circle);
                            // The player goes from idle to initialized to prepared to started
                            // here, then the seek bar's max is set to the duration in
                            // milliseconds.
                            mMediaplayer.setDataSource(location); // Go to Initialized state
                            mMediaplayer.prepare(); // Now it is in Prepared state
                            mMediaplayer.start(); // Now it is in a Started state
                            seekBar.setMax(mMediaplayer.getDuration());
                            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                            myHandler.postDelayed(UpdateAudioTime, 100);
                            playBtn.setImageResource(R.drawable.ic_pause_circle);

                        } catch (Exception e) {
                            mMediaplayer.release();
                            Log.e(TAG, "Error preparing file to play: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.e(TAG, "Error occured while fetching voice note");
                        exception.printStackTrace();
                        Toast.makeText(mContext, "Sorry! some error occurred", Toast.LENGTH_SHORT).show();
                    }
                }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Example: 50,000 of 200,000 bytes gives 25.0. The toast is shown on every
                        // progress event.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();

                        Toast.makeText(mContext, "Downloading...", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {

                //File already exists
                try {
                    // Toggles playback. Pausing stops the seek-bar updates; starting schedules the
                    // first update after 100 ms and switches to the pause icon.
                    if (mMediaplayer.isPlaying()) {
                        mMediaplayer.pause();
                        myHandler.removeCallbacks(UpdateAudioTime);
                        playBtn.setImageResource(R.drawable.ic_play_circle);
                    } else {
                        //playback not in progress
                        mMediaplayer.start();
                        myHandler.postDelayed(UpdateAudioTime, 100);
                        playBtn.setImageResource(R.drawable.ic_pause_circle);
                    }

                } catch (IllegalStateException e) {
                    // On an invalid player state, the seek bar is reset and the player is
                    // released.
                    seekBar.setProgress(0);
                    mMediaplayer.release();
                    myHandler.removeCallbacks(UpdateAudioTime);
                    Log.e(TAG, "Error occurred in playback:\nMessage: " + e.getMessage() + "\nCause:" + e.getCause());
                    Log.e(TAG, "Error occurred in playback:" + e);
                    e.printStackTrace();
                }
            }
            // When playback ends, the seek bar goes back to zero and the play icon is restored.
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
         * Called from the item click before the detail page opens, so audio does not keep playing
         * behind it. The seek bar updates stop too, and the row gets a fresh player, so its play
         * button works when the user comes back.
         */
        public void stopMediaPlayer() {
            if (mMediaplayer != null) {
                myHandler.removeCallbacks(UpdateAudioTime);
                mMediaplayer.stop();
                mMediaplayer.release();
                mMediaplayer = new MediaPlayer();
            }
        }

        SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user seek. This stops UpdateAudioTime's own setProgress calls
                // from feeding back into seekTo.
                if (mMediaplayer != null && fromUser) {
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
         * Copies the player position in milliseconds to the seek bar and posts itself again every
         * 100 ms. Example: halfway through a 30,000 ms note the bar reads 15,000 of 30,000.
         */
        private Runnable UpdateAudioTime = new Runnable() {
            public void run() {
                seekBar.setProgress(mMediaplayer.getCurrentPosition());
                myHandler.postDelayed(this, 100);
            }
        };

        void setUsername(String uId, final TextView username, int position) {

            // A continuous listener, so the name in this row updates whenever
            // users/<uid>/info/name changes. A missing value shows "Deleted account".
            nameRef = mDb.getReference().child("users").child(uId).child("info").child("name");
            nameRef.addValueEventListener(nameListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue(String.class) != null) {
                        String name = dataSnapshot.getValue(String.class);
                        username.setText(name);
                    } else {
                        //user deleted acc
                        username.setText("Deleted account");
                    }


                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.d(TAG, "Error occurred topicListAdapter(), setting username");

                }
            });
        }

        /**
         * Gets the download URL of thumb_images/<uid> and loads it with Glide, using the default
         * avatar as placeholder. Failures are only logged.
         */
        public void setUserImage(String uid, final CircleImageView pic, boolean isSecret) {
            // The row remembers which request it made last; a URL that comes back after the row
            // was bound again is dropped, so it can't put an earlier poster's picture here.
            final Object request = new Object();
            pic.setTag(R.id.userImg, request);
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            storageRef.child("thumb_images")
                    .child(uid)
                    .getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if (pic.getTag(R.id.userImg) != request) {
                                return;
                            }
                            try {

                                GlideApp.with(mContext).load(getImage(uri.toString(), isSecret)).placeholder(R.drawable.ic_default_user).into(pic); // Pass the URI to this method
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "Firebase Storage: Image is fetched");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Handle any errors
                            Log.d(TAG, "Firebase Storage: Error occurred, " + exception.getMessage());
                        }
                    });
        }

        public void setLocation(String topicId, final TextView address) {
            // GeoFire stores the topic's coordinates under topic_address, keyed by the topic key,
            // and getLocation reads them once.
            DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference().child("topic_address");
            GeoFire geoFire = new GeoFire(mDatabaseRef);
            geoFire.getLocation(topicId, new LocationCallback() {
                @Override
                public void onLocationResult(String key, GeoLocation location) {
                    // When no location is stored for the topic, nothing is written to the
                    // TextView.
                    if (location != null) {
                        double longitude = location.longitude;
                        double latitude = location.latitude;
                        Log.d(TAG, "The lat and long of the topic are: (" + latitude + "," + longitude + ")");

                        // The empty provider string is fine here: the Location only carries
                        // coordinates to getAddress.
                        Location loc = new Location("");
                        loc.setLatitude(latitude);
                        loc.setLongitude(longitude);
                        try {
                            address.setText(getAddress(loc));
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
         * Reverse-geocodes to at most one result and joins street, region and country with ", ".
         * Returns null when the geocoder finds nothing.
         */
        public String getAddress(Location location) throws IOException {
            Geocoder geocoder = new Geocoder(mContext);
            List<Address> address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            String strAddress = null;

            if (null != address && address.size() > 0) {
                Address returnAddress = address.get(0);
                strAddress = returnAddress.getThoroughfare() + ", " + returnAddress.getAdminArea() + ", " + returnAddress.getCountryName();
                // The replacements strip parts that were null. Example: "null, Ontario, Canada"
                // becomes " Ontario, Canada", and "Main St, Ontario, null" becomes "Main St,
                // Ontario, " because only the last replacement matches ", null".
                strAddress = strAddress.replace("null,", "");
                strAddress = strAddress.replace(",null", "");
                strAddress = strAddress.replace("null", "");
            }
            Log.d(TAG, "Address of the user:" + strAddress);
            return strAddress;
        }

        public void setTime(Long timestamp, Context ctx, TextView textView) {
            String time = GetTimeAgo.getTimeAgo(timestamp, ctx);
            // A null result from GetTimeAgo is shown as "just now".
            if (time == null) {
                time = "just now";
            }
            textView.setText(time);
        }

        /**
         * Shows the stored like count from the model, then reads once whether the current user
         * liked this topic to set the button's checked state.
         */
        public void setLikes(int likes, String topicId, ShineButton likeBtn) {
            TextView likesTv = mView.findViewById(R.id.likesTv);
            likesTv.setText(String.valueOf(likes));
            // getUid is called again here instead of reusing the userId field.
            String mUserId = FirebaseAuth.getInstance().getUid().toString();
//checking if the topic is like by the user or not
            FirebaseDatabase.getInstance().getReference().child("users").child(mUserId).child("likes").child(topicId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        //topic exists in likes
                        likeBtn.setChecked(true);

                    } else {
                        likeBtn.setChecked(false);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

        /**
         * Shows the comment count stored in the topic model. No database read is made.
         */
        public void setComments(int comments) {
            TextView commentsTv = mView.findViewById(R.id.commentsTv);
            commentsTv.setText(String.valueOf(comments));
        }

        /**
         * Same as setLikes, but for the current user's dislikes entry and counter.
         */
        public void setDislikes(int dislikes, String topicId, ShineButton dislikeBtn) {
            TextView dislikesTv = mView.findViewById(R.id.dislikesTv);
            dislikesTv.setText(String.valueOf(dislikes));
            String mUserId = FirebaseAuth.getInstance().getUid().toString();

            FirebaseDatabase.getInstance().getReference().child("users").child(mUserId).child("dislikes").child(topicId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        //topic exists in dislikes
                        dislikeBtn.setChecked(true);

                    } else {
                        dislikeBtn.setChecked(false);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

        /**
         * Returns null for secret topics so Glide never receives the poster's image URL.
         */
        public String getImage(String imageUrl, boolean secret) {
            String image;
            if (secret) {
                image = null;
            } else {
                image = imageUrl;
            }
            return image;
        }

        //On click listener that stores the topic and its id
        private class MyOnClickListener implements View.OnClickListener {
            /**
             * The topic and key are captured when the listener is made during bindTopic, so a
             * click always opens the topic that was bound.
             */
            Topics topic;
            String id;

            public MyOnClickListener(Topics topics, String key) {
                this.topic = topics;
                id = key;
            }

            @Override
            public void onClick(View view) {
                //navigate to the detail page for that particular topic
                Intent intent = new Intent(mContext, TopicDisplay.class);
                intent.putExtra("topic_key", id);
                intent.putExtra("USER_UID", topic.getUid());
                // Stops any playing voice note in this row before leaving for TopicDisplay.
                stopMediaPlayer();

//pass the id of the topic based on which topic displayed on the topic display page
                mContext.startActivity(intent);
            }
        }


    }

    /**
     * Toggles the current user's like: an existing entry is deleted and the button unchecked,
     * otherwise the entry is set to the server's write time. The count TextView is not changed
     * here.
     */
    public void addToLikes(final DatabaseReference likesRef, final ShineButton likeBtn, final TextView noOfLikesView) {
        likesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                //check if the topic exists in the likes collection or not
                if (dataSnapshot.exists()) {
                    likesRef.removeValue();
                    likeBtn.setChecked(false);
                } else {
                    // ServerValue.TIMESTAMP is filled in by the server with its own time in
                    // milliseconds when the write is applied.
                    likesRef.setValue(ServerValue.TIMESTAMP);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same toggle as addToLikes, applied to the current user's dislike entry for the topic.
     */
    public void addToDislikes(final DatabaseReference dislikesRef, final ShineButton dislikeBtn, final TextView noOfDislikesView) {
        dislikesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                //check if the topic exists in the dislikes collection or not
                if (dataSnapshot.exists()) {
                    dislikesRef.removeValue();
                    dislikeBtn.setChecked(false);
                } else {

                    dislikesRef.setValue(ServerValue.TIMESTAMP);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


}
