/*
 * Renders one chat conversation in a RecyclerView: an optional topic header at position 0, then
 * text bubbles, image messages and voice notes, each drawn differently for the signed-in user and
 * for the other participant. getItemViewType picks one of seven view types from the position,
 * topicKey, the sender and the message type. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder adds long-press delete options for the user's own messages before handing the
 * row to a MessageViewHolder fill method. The holder reads names and pictures from Firebase
 * Realtime Database and Storage, stores downloaded media under Sent and Received folders on
 * external storage, and drives a MediaPlayer together with a seek bar. The messages and
 * messagesKey lists are parallel and indexed by adapter position, and ratingVal and noOfRates are
 * adapter-wide state shared by every bound topic row.
 */
package app.web.techxee.talkmour.Adapters;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Message;
import app.web.techxee.talkmour.FirebaseData.Rating;
import app.web.techxee.talkmour.FirebaseData.Topics;
import app.web.techxee.talkmour.GetTimeAgo;
import app.web.techxee.talkmour.GlideApp;
import app.web.techxee.talkmour.MessageActivity;
import app.web.techxee.talkmour.R;
import app.web.techxee.talkmour.TopicDisplay;
import app.web.techxee.talkmour.TouchImageView;
import app.web.techxee.talkmour.Values;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.hsalf.smilerating.SmileRating;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

/**
 * Every row's layout is chosen by getItemViewType, so the branches in onCreateViewHolder and
 * onBindViewHolder must stay in step with the constants it returns.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {


    private FirebaseDatabase mDb;
    private boolean tag = false;
    public static final int PERMISSION_STORAGE = 99;

    private Context mContext;
    /**
     * Parallel to messagesKey: index i in both lists refers to the same message, and the delete
     * handlers remove the same index from both so they stay aligned.
     */
    private ArrayList<Message> messages;
    /**
     * Holds the database key of each message, used to build the paths messages/convId/key for
     * deletes and the Storage paths for media.
     */
    private ArrayList<String> messagesKey;
    /**
     * Compared with Message.getFrom to decide whether a row uses one of the "my" view types or one
     * of the other participant's.
     */
    private String myUId;
    private String convId;
    /**
     * When non-null, position 0 is drawn as the topic header instead of messages[0], and the
     * header binding reads topics/topicKey.
     */
    private String topicKey;
    /**
     * Drawable passed to setMessage for the status icon on the user's own text bubbles; updateSent
     * replaces it, and rows bound afterwards pick it up.
     */
    private int sent_icon = R.drawable.sent;

    /**
     * Total of all ratings for the topic owner, loaded by the rating listener; -1 means nothing
     * has arrived yet, and the submit handler writes nothing while it stays below zero.
     */
    float ratingVal = -1;
    /**
     * Count of ratings loaded with ratingVal; the submit handler increments it before writing, so
     * the same field carries the new count.
     */
    int noOfRates = 0;

    private static final String TAG = "MessageAdapterTAG";

    private static final int TOPIC_TYPE = 1;
    private static final int MY_MESSAGE = 2;
    private static final int MY_IMAGE_MESSAGE = 3;
    private static final int MY_VOICE_NOTE = 4;
    private static final int OTHER_IMAGE_MESSAGE = 5;
    private static final int OTHER_VOICE_TYPE = 6;
    /**
     * Text message from the other participant; it is also the fallback in onCreateViewHolder, so
     * any unmatched type gets the other participant's bubble layout.
     */
    private static final int CONTENT = 0;

    /**
     * Keeps the inflated row and a context; each set method finds its child views by id in mView,
     * so it must only be called on a holder whose layout contains those ids.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        private static final String TAG = "MessageAdapterTAG";

        boolean play = false;
        View mView;
        Context ctx;
        /**
         * What a bind of this row left running: the topic header's name and rating listeners, and
         * a voice note's player and seek bar updates. The next bind removes and releases them.
         */
        DatabaseReference nameRef, ratingRef;
        ValueEventListener nameListener, ratingListener;
        final Handler seekHandler = new Handler();
        MediaPlayer player;

        public MessageViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            this.ctx = context;
            this.mView = itemView;
        }

        /**
         * Attaches a persistent listener to users/uid/info/name, so the TextView is rewritten
         * whenever that name changes, not just once. It replaces the listener of an earlier bind.
         */
        void setUsername(String uid, TextView uNameTv) {
            FirebaseDatabase mDb = FirebaseDatabase.getInstance();
            if (nameRef != null) {
                nameRef.removeEventListener(nameListener);
            }
            nameRef = mDb.getReference().child("users").child(uid).child("info").child("name");
            nameRef.addValueEventListener(nameListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    uNameTv.setText(dataSnapshot.getValue().toString());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Toast.makeText(ctx, "Sorry some error occurred, setting username", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Resolves the download URL of thumb_images/uid and lets Glide load it, with the default
         * user picture as placeholder; on failure it only logs, so the view keeps whatever it
         * already showed.
         */
        public void setUserImage(String uid, CircleImageView userPfp) {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference mStore = storage.getReference().child("thumb_images").child(uid);
            mStore.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    GlideApp.with(ctx).load(uri.toString()).placeholder(R.drawable.ic_default_user).into(userPfp);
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
         * Fills a text bubble and turns web URLs and phone numbers into tappable links; the status
         * icon is set only for the signed-in user's own messages.
         */
        public void setMessage(final String txtMessage, String sender, int sent_icon) {
            final FirebaseAuth mAuth = FirebaseAuth.getInstance();
            final TextView messageTv = mView.findViewById(R.id.messageTv);
            // Without LinkMovementMethod the spans Linkify adds would be drawn but would not react
            // to taps.
            messageTv.setMovementMethod(LinkMovementMethod.getInstance());
            // A null sender skips the status icon but still shows the text.
            if (mAuth != null && sender != null) {
                if (sender.equals(mAuth.getUid())) {
                    ImageView statusIv = mView.findViewById(R.id.statusIv);
                    // statusIv is looked up only in this branch, so layouts used for the other
                    // participant's messages never need that view.
                    statusIv.setImageDrawable(ctx.getResources().getDrawable(sent_icon));
                }
            }
            messageTv.setText(txtMessage);
            // Linkify scans the text currently in the view, so it has to run after setText.
            Linkify.addLinks(messageTv, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        }

        /**
         * Shows an image message: a cached local file is loaded directly, otherwise the thumbnail
         * is streamed from Storage and a download button fetches the full image into the local
         * file. Tapping the image opens it full screen.
         */
        public void setImageMessage(String convKey, final String messageKey, final String location) {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // Full-size image and thumbnail are stored under parallel paths keyed by conversation
            // and message, e.g. chat_images/images/conv/msg and chat_images/thumb/conv/msg.
            final StorageReference imageRef = storage.getReference().child("chat_images/images").child(convKey).child(messageKey);
            final StorageReference thumbRef = storage.getReference().child("chat_images/thumb").child(convKey).child(messageKey);
            final ImageView messageIv = mView.findViewById(R.id.imageMessage);
            final ImageButton downloadBtn = mView.findViewById(R.id.downloadBtn);
            final DonutProgress downloadPb = mView.findViewById(R.id.downloadPb);

            Log.d(TAG, "Firebase message Image path: " + imageRef.toString());
            Log.d(TAG, "Phone storage Image path: " + location);

            File root = Environment.getExternalStorageDirectory();
            File SendImagePath = new File(root.getAbsolutePath() + "/" + Values.getApplicationName(ctx) + "/Images/" + "Sent");
            File ReceiveImagePath = new File(root.getAbsolutePath() + "/" + Values.getApplicationName(ctx) + "/Images/" + "Received");
            // mkdirs runs only when the folder is missing; if both checks fail the user sees a
            // toast, but the method carries on and any later file write into that folder can fail.
            if (!(SendImagePath.exists() || SendImagePath.mkdirs())) {
                Toast.makeText(ctx, "Error creating directory, make sure required permissions are granted", Toast.LENGTH_SHORT).show();
            }
            if (!(ReceiveImagePath.exists() || ReceiveImagePath.mkdirs())) {
                Toast.makeText(ctx, "Error creating directory, make sure required permissions are granted", Toast.LENGTH_SHORT).show();
            }

            // Uses the stored path only if it resolves inside the Sent or Received folder;
            // otherwise the image lives at Received/messageKey.
            final File imageFile = localFile(location, messageKey, SendImagePath, ReceiveImagePath);

            //To make fullscreen popup
            final Uri fileUri = Uri.fromFile(imageFile);

            // No cached file means only the thumbnail is shown and the download button is offered;
            // the button is made visible at once, before the thumbnail URL resolves.
            if (!imageFile.exists()) {
                thumbRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Glide.with(ctx).load(uri).into(messageIv);
                    }
                });
                downloadBtn.setVisibility(View.VISIBLE);
            } else {
                // Both callbacks return false, so Glide still handles failure and success itself;
                // the listener only refreshes the drawable state once the image is ready.
                GlideApp.with(ctx).load(fileUri).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }


                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        messageIv.refreshDrawableState();
                        return false;
                    }
                }).into(messageIv);

            }
            // Swaps the button for the progress ring, downloads the full image into imageFile,
            // then loads it from disk; on failure the ring is hidden and the button comes back so
            // the user can retry.
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadBtn.setVisibility(View.GONE);
                    downloadPb.setVisibility(View.VISIBLE);
                    imageRef.getFile(imageFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            GlideApp.with(ctx).load(fileUri).into(messageIv);
                            downloadPb.setVisibility(View.GONE);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "Firebase Image fetch error: " + e.getMessage());
                            downloadPb.setVisibility(View.GONE);
                            downloadBtn.setVisibility(View.VISIBLE);
                        }
                    }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // getting progress of fetching
                            Double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            // Percent of bytes received, cut to an int: 250000 of 1000000 bytes
                            // gives 25.0, shown as 25.
                            downloadPb.setProgress(progress.intValue());
                        }
                    });
                }
            });

            // Always opens the local file URI, whether or not the full image has been downloaded
            // yet.
            messageIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popUpImage(fileUri);
                }
            });
        }

        /**
         * Wires a voice note row: it resolves the local file, prepares a MediaPlayer if the file
         * is already there, and toggles play and pause on tap. If the file is missing, a tap
         * downloads it first and prepares the player, so playback needs a second tap. A
         * self-repeating task keeps the seek bar in step with the player.
         */
        public void setVoiceMessage(String convKey, final String messageKey, final String location, final int messageType) {
            // The holder's Handler, made with no arguments, uses the UI thread's Looper, so
            // updateSbTask can touch the seek bar directly. A row bound again first stops the
            // updates and releases the player of its earlier voice note.
            seekHandler.removeCallbacksAndMessages(null);
            if (player != null) {
                player.release();
            }
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // Recordings are stored in Storage under recordings/conv/msg.
            StorageReference mVoiceRef = storage.getReference().child("recordings").child(convKey).child(messageKey);
            final SeekBar playSb = mView.findViewById(R.id.playSb);
            final ImageButton playBtn = mView.findViewById(R.id.playBtn);
            final TextView pbTimeTv = mView.findViewById(R.id.pbTimeTv);

            File root = Environment.getExternalStorageDirectory();

            File SendVoicePath = new File((root.getAbsolutePath()) + "/" + Values.getApplicationName(ctx) + "/Voice/" + "Sent");
            File ReceiveVoicePath = new File((root.getAbsolutePath()) + "/" + Values.getApplicationName(ctx) + "/Voice/" + "Received");
            // Same create-if-missing check as for images, applied to the Voice/Sent and
            // Voice/Received folders.
            if (!(SendVoicePath.exists() || SendVoicePath.mkdirs())) {
                Toast.makeText(ctx, "Error creating directory, make sure required permissions are granted", Toast.LENGTH_SHORT).show();
            }
            if (!(ReceiveVoicePath.exists() || ReceiveVoicePath.mkdirs())) {
                Toast.makeText(ctx, "Error creating directory, make sure required permissions are granted", Toast.LENGTH_SHORT).show();
            }

            // Same rule as for images: the stored path if it lies inside one of the two voice
            // folders, otherwise Received/messageKey.
            final File VoiceFile = localFile(location, messageKey, SendVoicePath, ReceiveVoicePath);
            final String voicePath = VoiceFile.getAbsolutePath();

            // One player per bind call; the click, completion, error and seek bar listeners below
            // all close over this instance.
            final MediaPlayer mp = player = new MediaPlayer();


            //Task to update seekbar
            final Runnable updateSbTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "This is the thread for seekbar");
                        if (mp != null && mp.isPlaying()) {
                            playSb.setProgress(mp.getCurrentPosition());

                        } else {
                            playSb.setProgress(0);
                        }

                    } catch (IllegalStateException e) {
                        playSb.setProgress(0);
                        mp.release();
                        Log.e(TAG, "Error in setting the current position: " + e.getMessage());
                    }
                    // 100 ms means ten seek bar updates a second.
                    seekHandler.postDelayed(this, 100);
                }
            };


            // Preparing at bind time puts the mm:ss label and the seek bar range in place before
            // the first tap; the range is in milliseconds, the same unit getCurrentPosition
            // reports.
            if (VoiceFile.exists()) {
                try {
                    mp.setDataSource(voicePath);
                    mp.prepare();
                    pbTimeTv.setText(getDuration(voicePath));
                    playSb.setMax(mp.getDuration());

                    // The other participant's bubbles use the chatter icon set; own notes use the
                    // plain play and pause icons.
                    if (messageType == OTHER_VOICE_TYPE) {
                        playBtn.setImageResource(R.drawable.play_icon_chatter);
                    } else {
                        playBtn.setImageResource(R.drawable.play);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing file to play: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // Three paths on tap: download when the file is missing, pause when playing, start
            // otherwise.
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This check only warns; the code below still runs whether or not the
                    // permission is granted.
                    if (!Values.hasPermissions(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(ctx, "please grant storage permission first", Toast.LENGTH_SHORT).show();
                    }
                    if (!VoiceFile.exists()) {
                        // A permission request can only be made through MessageActivity, so other
                        // contexts skip it and go straight to the download.
                        if (ctx instanceof MessageActivity) {
                            Log.d(TAG, "ctx is instance of MessageActivity");
                            ((MessageActivity) ctx).askPermissions(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        }
                        // After the download the player is prepared and the play icon shown, but
                        // playback does not start; the next tap takes the else branch because the
                        // file now exists.
                        mVoiceRef.getFile(VoiceFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                try {
                                    mp.setDataSource(voicePath);
                                    mp.prepare();
                                    pbTimeTv.setText(getDuration(voicePath));
                                    playSb.setMax(mp.getDuration());

                                } catch (Exception e) {
                                    mp.release();
                                    Log.e(TAG, "Error preparing file to play: " + e.getMessage());
                                    e.printStackTrace();
                                }

                                if (messageType == OTHER_VOICE_TYPE) {
                                    playBtn.setImageResource(R.drawable.play_icon_chatter);
                                } else {
                                    playBtn.setImageResource(R.drawable.play);
                                }


                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, "Error occured while fetching voice note");
                                e.printStackTrace();
                                Toast.makeText(ctx, "Sorry! some error occurred", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        try {
                            // Pausing also stops the seek bar task so it does not keep posting;
                            // starting posts it after 100 ms so the bar begins moving with
                            // playback.
                            if (mp.isPlaying()) {
                                mp.pause();
                                seekHandler.removeCallbacks(updateSbTask);

                                if (messageType == OTHER_VOICE_TYPE) {
                                    playBtn.setImageResource(R.drawable.play_icon_chatter);
                                } else {
                                    playBtn.setImageResource(R.drawable.play);
                                }
                            } else {
                                mp.start();
                                seekHandler.postDelayed(updateSbTask, 100);

                                if (messageType == OTHER_VOICE_TYPE) {
                                    playBtn.setImageResource(R.drawable.pause_icon_chatter);
                                } else {
                                    playBtn.setImageResource(R.drawable.pause);
                                }
                            }
                        } catch (IllegalStateException e) {
                            playSb.setProgress(0);
                            mp.release();
                            seekHandler.removeCallbacks(updateSbTask);

                            Log.e(TAG, "Error occurred in playback:\nMessage: " + e.getMessage() + "\nCause:" + e.getCause());
                            Log.e(TAG, "Error occurred in playback:" + e);
                            e.printStackTrace();
                        }

                    }

                    //When mediaplayer completes the song
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            seekHandler.removeCallbacks(updateSbTask);
                            playSb.setProgress(0);
                            if (messageType == OTHER_VOICE_TYPE) {
                                playBtn.setImageResource(R.drawable.play_icon_chatter);
                            } else {
                                playBtn.setImageResource(R.drawable.play);
                            }
                        }
                    });
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener for it.
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Toast.makeText(ctx, "Sorry! Playback error occurred", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            // User drags seek the player; touching the bar pauses the updater so it does not pull
            // the thumb back, and letting go restarts it 100 ms later.
            playSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser check stops the updater's own setProgress calls from seeking
                    // the player back to where it already is.
                    if (mp != null && fromUser) {
                        mp.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seekHandler.removeCallbacks(updateSbTask);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    seekHandler.postDelayed(updateSbTask, 100);
                }
            });
        }

        /**
         * Shows the image in a full-screen, title-less dialog with a transparent background and a
         * TouchImageView, loading it straight from the given file URI.
         */
        public void popUpImage(Uri fileUri) {
            Dialog popUpDialog = new Dialog(ctx, R.style.popUpPhotoDialogTheme);
            popUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popUpDialog.setContentView(R.layout.image_popup_dialog);
            popUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TouchImageView popUpTiv = popUpDialog.findViewById(R.id.popUpTiv);
            popUpTiv.setImageURI(fileUri);
            popUpDialog.show();
        }

        /**
         * Turns the stored path into a canonical one, so any ".." segments are collapsed, and
         * accepts it only if it sits strictly inside sentDir or receivedDir. The added separator
         * stops a sibling such as Images/SentOther from passing as inside Images/Sent, and it also
         * rejects the folder itself. Anything else, or a path that cannot be resolved, falls back
         * to receivedDir/fallbackName.
         */
        private File localFile(String path, String fallbackName, File sentDir, File receivedDir) {
            File file = new File(path);
            try {
                String filePath = file.getCanonicalPath();
                if (filePath.startsWith(sentDir.getCanonicalPath() + File.separator)
                        || filePath.startsWith(receivedDir.getCanonicalPath() + File.separator)) {
                    return new File(filePath);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error resolving local file path: " + e.getMessage());
            }
            return new File(receivedDir, fallbackName);
        }

        /**
         * Reads the duration metadata in milliseconds and formats it as minutes and seconds:
         * 125400 ms is 125 s, so 2 minutes and 5 seconds, giving "02:05". Minutes are not wrapped
         * into hours, so 3725000 ms gives "62:05".
         */
        String getDuration(String path) {
            Uri uri = Uri.parse(path);
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(ctx, uri);

            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int millis = Integer.parseInt(durationStr);
            int seconds = (millis / 1000) % 60;
            int minutes = (millis / 1000) / 60;
            // The "00" pattern pads to at least two digits, so 5 seconds shows as "05".
            DecimalFormat formatter = new DecimalFormat("00");
            Log.d(TAG, "The total time is" + formatter.format(minutes) + ":" + formatter.format(seconds));
            return formatter.format(minutes) + ":" + formatter.format(seconds);
        }
    }

    /**
     * Keeps the caller's list references rather than copies, so the delete handlers' removals
     * change the caller's lists as well.
     */
    public MessagesAdapter(Context mContext, ArrayList<Message> messages, ArrayList<String> messagesKey, String myUId, String convId, String topicKey) {
        this.mContext = mContext;
        this.messages = messages;
        this.mDb = FirebaseDatabase.getInstance();
        this.messagesKey = messagesKey;
        this.myUId = myUId;
        this.convId = convId;
        this.topicKey = topicKey;
    }

    /**
     * Shared scratch field: every onCreateViewHolder call overwrites it before using it, so no
     * value carries over between calls.
     */
    View view = null;

    @NonNull
    @Override
    public MessagesAdapter.MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout per view type; CONTENT and any other value fall through to the other
        // participant's text bubble.
        if (viewType == TOPIC_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_chat_layout, parent, false);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
        } else if (viewType == MY_MESSAGE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bubble_layout, parent, false);
        } else if (viewType == MY_IMAGE_MESSAGE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_image_message_layout, parent, false);
        } else if (viewType == MY_VOICE_NOTE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_voice_message_layout, parent, false);
        } else if (viewType == OTHER_IMAGE_MESSAGE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatter_image_message_layout, parent, false);
        } else if (viewType == OTHER_VOICE_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatter_voice_message_layout, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatter_chat_bubble_layout, parent, false);
        }
        // Holders get the adapter's context, not the parent's, and use it for toasts, dialogs and
        // Glide.
        return new MessageViewHolder(view, mContext);
    }

    /**
     * No notify call is made here, so rows already on screen keep the old icon until they are
     * bound again.
     */
    public void updateSent(int drawable_id) {
        this.sent_icon = drawable_id;
    }

    /**
     * First attaches long-press option dialogs to the user's own rows, then fills the row
     * according to its view type.
     */
    @Override
    public void onBindViewHolder(@NonNull final MessageViewHolder holder, final int position) {
        final Message model = messages.get(position);
        // Own image messages get Delete, Copy and Cancel; own text and voice notes get only Delete
        // and Cancel.
        if (getItemViewType(position) == MY_IMAGE_MESSAGE) {
            if (model.getFrom().equals(myUId)) {
                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final PrettyDialog pd = new PrettyDialog(mContext);
                        pd.setTitle("Message Options");
                        pd
                                .addButton(
                                        "Delete Message",
                                        R.color.pdlg_color_white,
                                        R.color.pdlg_color_red,
                                        new PrettyDialogCallback() {
                                            @Override
                                            public void onClick() {
                                                pd.dismiss();
                                                new AlertDialog.Builder(mContext)
                                                        .setTitle("Delete message")
                                                        .setMessage("This is will delete the message from other person's end too. Are you sure you want to retract this message?")
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Removes messages/convId/key on the server. Only on
                                                                // success are both local lists trimmed at the same
                                                                // index, and notifyDataSetChanged rebinds every row
                                                                // because later positions have shifted down by one.
                                                                FirebaseDatabase.getInstance().getReference().child("messages").child(convId).child(messagesKey.get(position)).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void aVoid) {
                                                                        Toast.makeText(mContext, "Message has been deleted successfully!", Toast.LENGTH_SHORT).show();
                                                                        messages.remove(position);
                                                                        messagesKey.remove(position);
                                                                        notifyDataSetChanged();
                                                                    }
                                                                }).addOnFailureListener(new OnFailureListener() {
                                                                    @Override
                                                                    public void onFailure(@NonNull Exception e) {
                                                                        Toast.makeText(mContext, "Error occurred deleting message", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        })
                                                        .setNegativeButton(android.R.string.no, null)
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .show();
                                            }

                                        }
                                )
                                .addButton(
                                        "Copy",
                                        R.color.pdlg_color_white,
                                        R.color.pdlg_color_green,
                                        new PrettyDialogCallback() {
                                            @Override
                                            public void onClick() {
                                                pd.dismiss();
                                                Log.d(TAG, "Options menu: copy text button is clicked");
                                                // For image messages the text field holds the stored
                                                // file path (it is what setImageMessage receives),
                                                // so that path is what goes to the clipboard.
                                                String text = model.getText();
                                                ClipboardManager clipMan = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                                ClipData clip = ClipData.newPlainText("messageText", text);
                                                clipMan.setPrimaryClip(clip);
                                            }

                                        }
                                )
                                .addButton(
                                        "Cancel",
                                        R.color.pdlg_color_white,
                                        R.color.pdlg_color_red,
                                        new PrettyDialogCallback() {
                                            @Override
                                            public void onClick() {
                                                pd.dismiss();
                                            }

                                        }
                                )
                                .show();
                        return true;
                    }
                });

                Log.d(TAG, "message: " + model.getText());
            }
        } else if (getItemViewType(position) == MY_MESSAGE || getItemViewType(position) == MY_VOICE_NOTE) {
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final PrettyDialog pd = new PrettyDialog(mContext);
                    pd.setTitle("Message Options");
                    pd
                            .addButton(
                                    "Delete Message",
                                    R.color.pdlg_color_white,
                                    R.color.pdlg_color_red,
                                    new PrettyDialogCallback() {
                                        @Override
                                        public void onClick() {
                                            pd.dismiss();
                                            new AlertDialog.Builder(mContext)
                                                    .setTitle("Delete message")
                                                    .setMessage("Media will only be deleted from server. This will not remove media from receiver's phone. Are you sure you want to delete?")
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Same server delete and parallel list removal as
                                                            // the image branch, keeping messages and messagesKey
                                                            // aligned.
                                                            FirebaseDatabase.getInstance().getReference().child("messages").child(convId).child(messagesKey.get(position)).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void aVoid) {
                                                                    Toast.makeText(mContext, "Message has been deleted successfully!", Toast.LENGTH_SHORT).show();
                                                                    messages.remove(position);
                                                                    messagesKey.remove(position);
                                                                    notifyDataSetChanged();
                                                                }
                                                            }).addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(@NonNull Exception e) {
                                                                    Toast.makeText(mContext, "Error occurred deleting message", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                                    })
                                                    .setNegativeButton(android.R.string.no, null)
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .show();
                                        }

                                    }
                            )
                            .addButton(
                                    "Cancel",
                                    R.color.pdlg_color_white,
                                    R.color.pdlg_color_red,
                                    new PrettyDialogCallback() {
                                        @Override
                                        public void onClick() {
                                            pd.dismiss();
                                        }

                                    }
                            )
                            .show();
                    return true;
                }
            });
        }

        // The topic header is read once from topics/topicKey; the header does not refresh if the
        // topic changes later.
        if (getItemViewType(position) == TOPIC_TYPE) {
            Log.d(TAG, "Topic Key:" + topicKey);
            FirebaseDatabase.getInstance().getReference().child("topics").child(topicKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue(Topics.class) != null) {
                        final Topics topic = dataSnapshot.getValue(Topics.class);
                        TextView topicTextTv = holder.mView.findViewById(R.id.topicTextTv);
                        final TextView uNameTv = holder.mView.findViewById(R.id.usernameTv);
                        TextView timestampTv = holder.mView.findViewById(R.id.timestampTv);
                        CircleImageView userImg = holder.mView.findViewById(R.id.userImg);

                        topicTextTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent topicIntent = new Intent(mContext, TopicDisplay.class);
                                topicIntent.putExtra("topic_key", topicKey);
                                topicIntent.putExtra("USER_UID", topic.getUid());

                                mContext.startActivity(topicIntent);
                            }
                        });
                        // Voice topics get a visible label; other types leave the label as the
                        // layout defines it.
                        if (topic.getType().equals("voice_note")) {
                            TextView topicTypeTv = holder.mView.findViewById(R.id.topicTypeTv);
                            topicTypeTv.setText("(Voice Topic)");
                            topicTypeTv.setVisibility(View.VISIBLE);
                        }
                        if (topic != null && topic.getUid() != null) {
                            final TextView rateTv = holder.mView.findViewById(R.id.ratingTv);
                            final DatabaseReference ratingRef = FirebaseDatabase.getInstance().getReference().child("rating").child(topic.getUid());
                            //Fetch the rating from rating node, in place of an earlier bind's listener
                            if (holder.ratingRef != null) {
                                holder.ratingRef.removeEventListener(holder.ratingListener);
                            }
                            holder.ratingRef = ratingRef;
                            ratingRef.addValueEventListener(holder.ratingListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    Rating rate = dataSnapshot.getValue(Rating.class);
                                    //If rating available
                                    if (rate != null) {
                                        ratingVal = rate.getTotal_rating();
                                        noOfRates = rate.getNo_of_rates();
                                    } else {
                                        // No rating node yet: the total becomes 0, which also
                                        // lifts the -1 gate so the first rating can be submitted.
                                        ratingVal = 0f;
                                    }
                                    rateTv.setText(String.format("%.1f", (ratingVal / noOfRates)) + "/5");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        rateTv.setTooltipText(String.format("%.1f", (ratingVal / noOfRates)) + " average rating from " + noOfRates + "ratings");
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Log.e(TAG, "Database Error: " + databaseError.getMessage());
                                }
                            });

                            final TextView rateUserTv = holder.mView.findViewById(R.id.rateUserTv);
                            rateUserTv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);// create alert dialog
                                    final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                    View rootView = inflater.inflate(R.layout.rating_layout, null);
                                    final SmileRating smile_rating = rootView.findViewById(R.id.smile_rating);
                                    builder.setView(rootView);
                                    final AlertDialog alertDialog = builder.create();
                                    Button submitRatingBtn = rootView.findViewById(R.id.submitRatingBtn);
                                    // Adds the chosen smile rating to the loaded total and bumps
                                    // the count, writes both to rating/ownerUid, then records this
                                    // user's score under users/ownerUid/rating/myUId. The dialog
                                    // closes only after both writes succeed. For example, a total
                                    // of 18 over 4 ratings plus a 3 is written as Rating(21, 5),
                                    // an average of 4.2.
                                    submitRatingBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            final int rating = smile_rating.getRating();
                                            // Before the rating listener has delivered once,
                                            // ratingVal is still -1, so taps on Submit write
                                            // nothing and the dialog stays open.
                                            if (ratingVal >= 0) {
                                                noOfRates++;
                                                float newTotal = ratingVal + rating;
                                                Log.d(TAG, "New Rating: " + newTotal);
                                                Rating newRating = new Rating(newTotal, noOfRates);
                                                ratingRef.setValue(newRating).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        FirebaseDatabase.getInstance().getReference().child("users").child(topic.getUid())
                                                                .child("rating").child(myUId).setValue(rating).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Toast.makeText(mContext, "Thanks for rating the conversation", Toast.LENGTH_SHORT).show();
                                                                alertDialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    });

                                    alertDialog.show();
                                }
                            });

                            topicTextTv.setText(topic.getText());
                            timestampTv.setText(GetTimeAgo.getTimeAgo(topic.getTimestampCreatedLong(), mContext));
                            // Secret topics show "Anonymous" and skip the picture and name
                            // lookups, so the owner's uid never reaches the header views.
                            if (!topic.isSecret()) {
                                holder.setUserImage(topic.getUid(), userImg);
                                holder.setUsername(topic.getUid(), uNameTv);
                            } else {
                                uNameTv.setText("Anonymous");
                            }
                        } else {
                            topicTextTv.setText("Topic not found");
                        }
                    }
                }//End of onDataChange

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else if (getItemViewType(position) == MY_IMAGE_MESSAGE) {
            holder.setImageMessage(convId, messagesKey.get(position), model.getText());
        } else if (getItemViewType(position) == MY_VOICE_NOTE) {
            holder.setVoiceMessage(convId, messagesKey.get(position), model.getText(), MY_VOICE_NOTE);
        } else if (getItemViewType(position) == OTHER_IMAGE_MESSAGE) {
            // For the other participant's media the stored path names the Sent folder, so it is
            // rewritten to Received to match where this device stores it: ".../Images/Sent/x.jpg"
            // becomes ".../Images/Received/x.jpg". Every occurrence of "Sent" in the path is
            // replaced.
            holder.setImageMessage(convId, messagesKey.get(position), model.getText().replace("Sent", "Received"));
        } else if (getItemViewType(position) == OTHER_VOICE_TYPE) {
            holder.setVoiceMessage(convId, messagesKey.get(position), model.getText().replace("Sent", "Received"), OTHER_VOICE_TYPE);
        } else {
            // Plain text rows, both MY_MESSAGE and CONTENT, end up here.
            if (model != null) {
                holder.setMessage(model.getText(), model.getFrom(), sent_icon);
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With a topic key, position 0 is always the header and messages[0] is never read for its
        // type.
        if (position == 0) {
            if (topicKey != null) {
                return TOPIC_TYPE;
            }
        }

        // Relies on getFrom and getType being non-null, since both are compared with equals.
        Message m = messages.get(position);
        // Own messages map to MY_* types by their type string ("image", "voice_note", anything
        // else is text); the other participant's use the OTHER_* types and CONTENT.
        if (m.getFrom().equals(myUId)) {
            if (m.getType().equals("image")) {
                return MY_IMAGE_MESSAGE;
            } else if (m.getType().equals("voice_note")) {
                return MY_VOICE_NOTE;
            }
            return MY_MESSAGE;
        } else {
            if (m.getType().equals("image")) {
                return OTHER_IMAGE_MESSAGE;
            } else if (m.getType().equals("voice_note")) {
                return OTHER_VOICE_TYPE;
            }
            return CONTENT;
        }
    }
}
