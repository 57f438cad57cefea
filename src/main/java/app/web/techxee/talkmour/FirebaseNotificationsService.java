/*
 * Turns incoming Firebase Cloud Messaging data pushes into system notifications by reading the
 * details they point to from the Realtime Database. onMessageReceived branches on the payload's
 * type field. A message push loads the conversation and then its sender's name. A
 * stored-notification push loads the notification record under the signed-in user and hands it to
 * commentNotif or showNotification. Each path that shows something ends in displayNotification,
 * which posts under one of three fixed ids, so each kind replaces its own earlier notification.
 * The lookups are chained asynchronous single-value reads, and the callbacks share the context,
 * last message text and large icon through fields.
 */
package app.web.techxee.talkmour;

import static app.web.techxee.talkmour.FirebaseValues.COMMENTS_TABLE;
import static app.web.techxee.talkmour.FirebaseValues.CONVERSATIONS_TABLE;
import static app.web.techxee.talkmour.FirebaseValues.INFO_TABLE;
import static app.web.techxee.talkmour.FirebaseValues.NOTIFIACTIONS;
import static app.web.techxee.talkmour.FirebaseValues.STORAGE_THUMBNAIL_IMAGES;
import static app.web.techxee.talkmour.FirebaseValues.USER_TABLE;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.web.techxee.talkmour.FirebaseData.Comment;
import app.web.techxee.talkmour.FirebaseData.Conversations;
import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.FirebaseData.Notification;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class FirebaseNotificationsService extends FirebaseMessagingService {

     private static final String TAG = "FCMServiceTAG";

    /**
     * TYPE, CONV_TYPE and NOTIF_ID are keys into the push's data map, and TYPE_MESSAGE and
     * STAY_NOTIF_TYPE are the values compared with TYPE there; TYPE_COMMENT, TYPE_FRIEND_REQ and
     * TYPE_FRIEND_ACCEPTED are compared with the type of the stored notification record instead.
     */
    static final String CONV_TYPE = "conv_type";
    static final String NOTIF_ID = "notifId";
    /**
     * Intent extra key under which the comment notification passes its own notification id to
     * TopicDisplay.
     */
    static final String NOTIF_ID_KEY = "NOTIF_ID";
    static final String STAY_NOTIF_TYPE = "notification";
    static final String TYPE = "type";
    static final String TYPE_COMMENT = "comment";
    static final String TYPE_FRIEND_ACCEPTED = "accepted";
    static final String TYPE_FRIEND_REQ = "request";
    static final String TYPE_MESSAGE = "message";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Assigned only in notification() from a decoded thumbnail; the message and comment paths pass
     * whatever it holds at that moment, which is null until a thumbnail has been decoded.
     */
    Bitmap largeIcon;
  	/**
  	 * The builder and the channel created on Android O and later both use this id, and on those
  	 * versions a notification is shown only through a registered channel.
  	 */
  	public static final String NOTIFICATION_CHANNEL_ID = "10001";

     /**
      * Set at the start of each onMessageReceived and read later by the database callbacks when
      * they build intents.
      */
     Context mContext;
    public FirebaseNotificationsService() {

    }

    public FirebaseNotificationsService(NotificationManager manager){
        mContext = getApplicationContext();
        mNotificationManager=manager;
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Only logs the refreshed token after the base call; this method stores it nowhere.
        Log.e("NEW_TOKEN",token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Must be set before any lookup starts, because the asynchronous callbacks below build
        // their intents from mContext.
        mContext = getApplicationContext();

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "FCM Data: " + remoteMessage.getData().toString());

        if (remoteMessage.getNotification() != null)
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        //Check if the notification has data payload
        if (remoteMessage.getData().size() > 0) {

             // This uid is null when no user is signed in; a message push is then not shown.
             myUid = FirebaseAuth.getInstance().getUid();

            final String type = remoteMessage.getData().get(TYPE);
            // convType selects the branch of the user's conversations that holds convId, giving
            // the path conversations/<myUid>/<convType>/<convId>.
            String convType = remoteMessage.getData().get(CONV_TYPE);

            Log.d(TAG, "Notification TYPE: " + type);
            if(type.equals(TYPE_MESSAGE)){

                final String convId = remoteMessage.getData().get("convId");
                Log.d(TAG,"Conversation Id: "+ convId);

                if (myUid != null)
                FirebaseDatabase.getInstance().getReference().child(CONVERSATIONS_TABLE).child(myUid).child(convType).child(convId)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A conversation that no longer exists gives null and ends the
                                // chain without a notification.
                                Conversations conv = dataSnapshot.getValue(Conversations.class);
                                if(conv!=null) {

                                    // The second read fetches only the sender's name field, not
                                    // the whole info record.
                                    FirebaseDatabase.getInstance().getReference().child(USER_TABLE).child(conv.getSenderId()).child(INFO_TABLE).child(FirebaseValues.Info.NAME)
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    // For example, a sender named Ana with the message
                                                    // "hi" gives "Ana : hi". The text is kept in the
                                                    // shared field before it is passed on.
                                                    notificationText = dataSnapshot.getValue(String.class)+" : "+ conv.getMessage();
                                                    

                                                    messageNotification(type,notificationText, conv, convId, convType);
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
            else if(type.equals(STAY_NOTIF_TYPE)){
                // The id names a record under users/<uid>/notifications. That record is read with
                // the signed-in user's uid, not with any uid from the payload.
                final String notifId = remoteMessage.getData().get(NOTIF_ID);

                Log.d(TAG,"Notification id: " + notifId);

                String uid = FirebaseAuth.getInstance().getUid();
                if(uid!=null){
                    FirebaseDatabase.getInstance().getReference().child(USER_TABLE).child(uid)
                            .child(NOTIFIACTIONS).child(notifId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    Notification notif = dataSnapshot.getValue(Notification.class);
                                    if(notif!=null){
                                        // Comment records go to commentNotif, which receives the
                                        // push's NOTIF_ID value as its topicId argument. Every
                                        // other type goes to showNotification, which acts only on
                                        // request and accepted.
                                        if(notif.getType().equals(TYPE_COMMENT)){
                                            commentNotif(notif, remoteMessage.getData().get(NOTIF_ID));
                                        }
                                        else
                                             showNotification(notif);
                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                }

            }
        }
    }

    /**
     * Repeats the type check, then builds a MessageActivity intent carrying the other user's uid,
     * the conversation id and its type, and adds the topic id only when the conversation has one.
     */
    private void messageNotification(String type, String notificationText, Conversations conv, String convId, String convType){
         if(type.equals(TYPE_MESSAGE)) {

            Intent intent = new Intent(mContext, MessageActivity.class);
            intent.putExtra("user_key", conv.getConversationWith());
            intent.putExtra("conv_key", convId);
            intent.putExtra("conv_type_key", convType);
            String topicId = conv.getTopicId();
            if (topicId != null)
                intent.putExtra("topic_key", topicId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same
            // PendingIntent for MessageActivity and overwrites its extras, so they always reflect
            // the latest message.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            //All message notifications share one id, so a newer one replaces the previous
             displayNotification(MESSAGE_NOTIF_ID, notificationText, "New message", pendingIntent, R.mipmap.ic_launcher, largeIcon);

        }
    }

    /**
     * The notification's id is used here as the other user's uid. That user's info supplies the
     * name for the text, and types other than request and accepted start no read and show nothing.
     */
    public void showNotification(final Notification notif){


        final String type = notif.getType();

        final String userId = notif.getId();

        DatabaseReference userInfoRef = FirebaseDatabase.getInstance().getReference().child(USER_TABLE).child(userId).child(INFO_TABLE);

        if(type.equals(TYPE_FRIEND_REQ)){
            userInfoRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Info info = dataSnapshot.getValue(Info.class);
                    // A user whose info is gone gets no notification.
                    if (info == null) return;

                    String text = info.getName()+" sent you a follow request";
                    Log.d(TAG,"Notification text: "+text);
                    // notification() still has to download the user's thumbnail before anything
                    // appears.
                    notification(text, userId);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
        else if(type.equals(TYPE_FRIEND_ACCEPTED)){
            userInfoRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Info info = dataSnapshot.getValue(Info.class);
                    if (info == null) return;

                    String text = info.getName()+" accepted your follow request";
                    Log.d(TAG,"Notification text: "+text);
                    notification(text, userId);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Message text built in onMessageReceived. notification() has a parameter of the same name,
     * which hides this field inside that method.
     */
    String notificationText;
    /**
     * Reassigned each time a data push arrives.
     */
    String myUid;
    /**
     * Downloads thumb_images/<uid> from Storage, decodes it into largeIcon and shows a
     * "Friendship" notification that opens ProfileActivity for that uid. Only a success listener
     * is attached, so a missing image, or one over the size cap, shows nothing.
     */
    public void notification(String notificationText, String from_uid) {

        StorageReference ref = FirebaseStorage.getInstance().getReference().child(STORAGE_THUMBNAIL_IMAGES).child(from_uid);
        Log.d(TAG,"userId: "+ from_uid);
        // 1024 * 1024 = 1,048,576 bytes; getBytes fails for files larger than this cap.
        long ONE_MEGABYTE = 1024 * 1024;
        ref.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    // decodeByteArray returns null for bytes it can't decode, and the notification
                    // is then shown without a large icon.
                    largeIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("USER_UID", from_uid);

                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    displayNotification(FRIEND_NOTIF_ID, notificationText, "Friendship", pendingIntent,
                            R.mipmap.ic_launcher, largeIcon);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

    }

    /**
     * Builds a high-priority notification with the default sound that stays in the shade after it
     * is tapped (auto-cancel off). Posting again with the same id updates the shown notification
     * instead of adding another.
     */
    public void displayNotification(int id, String notificationText, String title, PendingIntent pendingIntent, int smallIcon, Bitmap largeIcon) {

            Log.d(TAG,"Inside the displayNotification()");
            Log.d(TAG,"TEXT: "+notificationText);

            Context context = getApplicationContext();
            mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setSmallIcon(smallIcon)
                    .setLargeIcon(largeIcon);
            mBuilder.setContentTitle(title)
                    .setContentText(notificationText)
                    .setAutoCancel(false)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(pendingIntent);

            // Fetched again on every call, replacing any manager given to the constructor.
            mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            // Channels exist from Android 8.0 (API 26). Below that, the builder's priority
            // governs. Re-creating an existing channel keeps the importance, lights and vibration
            // the system already holds for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                // Alternating wait and vibrate durations in milliseconds, starting with a 100 ms
                // wait.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            mNotificationManager.notify(id, mBuilder.build());

    }


    /**
     * The topic id and the notification id together locate the comment. A comment deleted before
     * the push arrives gets no notification.
     */
    public void commentNotif(final Notification notif, final String topicId){

        // Reads comments/<topicId>/<notif id>, so the record's id names a comment here, whereas in
        // showNotification it names a user.
        FirebaseDatabase.getInstance().getReference().child(COMMENTS_TABLE).child(topicId).child(notif.getId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final Comment comment = dataSnapshot.getValue(Comment.class);
                        if (comment == null) return;
                        FirebaseDatabase.getInstance().getReference().child(USER_TABLE).child(comment.getUid()).child(INFO_TABLE).child(FirebaseValues.Info.NAME)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        // For example, commenter Ana writing "nice" gives: Ana
                                        // commented"nice" on your topic.
                                        String text = dataSnapshot.getValue(String.class)+" commented\""+comment.getText()+"\" on your topic";

                                        // The extras let TopicDisplay open the topic, point at the
                                        // comment and learn the notification id 2.
                                        Intent intent = new Intent(mContext, TopicDisplay.class);
                                        intent.putExtra("USER_UID", comment.getUid());
                                        intent.putExtra("topic_key",topicId);
                                        intent.putExtra(NOTIF_ID_KEY, TOPIC_NOTIF_ID);
                                        intent.putExtra("comment_key", notif.getId());
                                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        displayNotification(TOPIC_NOTIF_ID, text, "New comment", pendingIntent, R.mipmap.ic_launcher,largeIcon);


                                        Log.d(TAG,"Notification text: "+text);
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
     * One id per kind, so a new message, friendship or comment notification replaces the one of
     * the same kind already shown.
     */
    final static int MESSAGE_NOTIF_ID = 0;
    final static int FRIEND_NOTIF_ID = 1;
    final static int TOPIC_NOTIF_ID = 2;
}
