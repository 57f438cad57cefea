/*
 * Holds the string constants naming Realtime Database nodes, child keys and Storage folders, so
 * that the app builds paths such as users/<uid>/info/name from shared values. The top-level
 * constants are node and folder names. The nested classes group the child keys used inside topics,
 * user info, conversations, notifications, settings and usernames. The class is abstract and
 * declares only constants, so it is never instantiated.
 */
package app.web.techxee.talkmour;

public abstract class FirebaseValues {

    public static final String GEO_TABLE = "topic_address";
    public static final String FAVORITES = "favorites";
    public static final String IMAGE_TYPE = "image";
    public static final String VOICE_NOTE_TYPE = "voice_note";

    /**
     * File extension for recorded audio.
     */
    public static final String AUDIO_FORMAT = ".3gp";

    public static final String STORAGE_VOICE = "recordings";
    public static final String STORAGE_VOICE_TOPICS = "voice_topics";

    /**
     * Storage folder paths; some are nested, such as chat_images/images and chat_images/thumb.
     */
    public static final String STORAGE_MESSAGE_IMAGES = "chat_images/images";
    public static final String STORAGE_MESSAGE_THUMB = "chat_images/thumb";
    public static final String STORAGE_PROFILE_IMAGES = "profile_images";
    /**
     * Holds small profile images stored under each uid. The notification service downloads
     * thumb_images/<uid> for friendship notifications.
     */
    public static final String STORAGE_THUMBNAIL_IMAGES = "thumb_images";

    public static final String REQUESTS_BADGE = "message_requests";
    public static final String BADGE_TABLE = "badges";
    public static final String LAST_SEEN = "lastSeen";
    public static final String SHOW_LOCATION = "showLocation";
    /**
     * Child under users/<uid> holding the notification records that the push service reads by id.
     */
    public static final String NOTIFIACTIONS = "notifications";
    public static final String REQUESTS_TABLE = "requests";

    public static final String ACCEPTED_TABLE = "accepted";
    public static final String SETTINGS_TABLE = "settings";
    public static final String ADDRESS_TABLE = "address";

    public static final String DISLIKES_TABLE = "dislikes";
    public static final String LIKES_TABLE = "likes";
    public static final String FRIENDS_TABLE = "friends";
    public static final String FEED_TABLE = "feed";
    public static final String FOLLOWERS_TABLE = "followers";
    public static final String FOLLOW_TABLE = "follow";
    public static final String BLOCKED_TABLE = "blocked";
    /**
     * follow_table groups the received and sent request lists under each user, as in
     * users/<uid>/follow_table/follow_received_requests, which FriendRequestsFragment reads.
     */
    public static final String FOLLOW_MAIN_TABLE = "follow_table";
    public static final String FOLLOW_REQUESTS_TABLE = "follow_received_requests";
    public static final String FOLLOW_SENT_TABLE = "follow_sent_requests";
    public static final String NOTIFY_TABLE = "notify";
    public static final String REPORT_TABLE = "reports";
    public static final String RATING_TABLE = "rating";
    public static final String BAN_TABLE = "ban";
    public static final String DEVICE_BAN_TABLE = "devices";
    public static final String DEVICE_INFO_TABLE = "deviceInfo";
    public static final String APP_INFO = "app_info";

    public static final String MESSAGES_TABLE = "messages";
    public static final String CONVERSATIONS_TABLE = "conversations";
    public static final String COMMENTS_TABLE = "comments";
    /**
     * Node under each user that holds the profile fields named in Info.
     */
    public static final String INFO_TABLE = "info";

    public static final String USER_TABLE = "users";
    public static final String TOPICS_TABLE = "topics";

    public static final String UID ="uid";

    public static final String TIMEZONE = "timezone";
    public static final String TIMESTAMP = "timestamp";
    public static final String USERNAME_TABLE = "usernames";

    public static final String TOPIC_LINK_PREFIX = "https://db.example/topics/";
    public static final String USER_LINK_PREFIX = "https://db.example/users/";

    public static final String APP_BASE_URL = "https://www.app.example";


    /**
     * Child keys inside a topic record. TIMESTAMP_CREATED is a two-level path, usable directly in
     * orderByChild.
     */
    public final class Topics{
        public static final String TEXT = "text";
        public static final String LIKES = "likes";
        public static final String DISLIKES = "dislikes";
        public static final String COMMENTS = "comments";
        public static final String LOCATION = "location";
        public static final String TIMESTAMP_CREATED = "timestampCreated/timestamp";
        public static final String SECRET = "secret";

        public final class Comments{
            public static final String ID = "id";
            public static final String TEXT = "text";
            public static final String UID = "uid";
        }
    }

    /**
     * Child keys of users/<uid>/info. NAME is read on its own by the notification service to build
     * message and comment text.
     */
    public final class Info{
        public static final String NAME = "name";
        public static final String STATUS = "status";
        public static final String AGE = "age";
        public static final String GENDER = "gender";
        public static final String LOCATION = "location";
        public static final String PROFILE_TYPE = "profileType";
        public static final String INTERESTED = "interested";
        public static final String TOKEN = "tokenId";
        public static final String USERNAME = "username";
        public static final String LAST_SEEN = "lastSeen";
        public static final String LAST_UPDATED = "lastUpdated";

        /**
         * Coordinate keys, used exactly as spelled in stored data.
         */
        public final class Address {
            public static final String LONGITUDE = "longitude";
            public static final String LATTITUDE = "lattitude";
        }
    }

    public class Conversations {
        public static final String ACCEPT = "accept";
        public static final String SEEN = "seen";
        public static final String MSG_ACCEPT = "MSG_ACCEPT";
    }


    /**
     * Keys and type values of notification records. The push service compares record types with
     * its own constants: comment matches COMMENT_TYPE, while its friend types are request and
     * accepted.
     */
    public final class Notifications {

        public final static String TYPE = "type";
        public static final String LIKE_TYPE = "like";
        public static final String DISLIKE_TYPE = "dislike";
        public static final String COMMENT_TYPE = "comment";
        public static final String REQ_TYPE = "follow";
        public static final String TEXT = "text";
        public static final String SEEN = "seen";
    }

    public final class Settings{
        public final static String OFFENSIVE_FILTER = "offensiveFilter";
        public final static String START_MESSAGES = "startMessages";
    }

    public final class Usernames{
        public final static String USERNAME = "username";
        public final static String UID = "uid";
    }
    public static final String ANDROID_ID = "androidId";
}
