package app.web.techxee.talkmour;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Small static helpers shared by the screens.
 */
public final class Values {

    private Values() {
    }

    /**
     * True when every given permission is granted (also when none is given).
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Makes a username usable as a database key. Firebase keys refuse . # $ [ ] /, so these (and
     * the escape character % itself) become %XX with the character's hex code, e.g. "a.b" becomes
     * "a%2Eb". Every other character is kept, so the scheme is reversible.
     */
    public static String encodeString(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if ("%.#$[]/".indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getApplicationName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * The profile badges that Info.badge numbers stand for. Any other number (including -1, no
     * badge) has no name and no drawable, so both methods return null.
     */
    public static final class ProfileBadges {
        public static final int VERIFIED = 1;
        public static final int TOP_CONTRIBUTOR = 2;
        public static final int MODERATOR = 3;

        private ProfileBadges() {
        }

        public static String getDisplayName(Context context, int badge) {
            switch (badge) {
                case VERIFIED:
                    return "Verified";
                case TOP_CONTRIBUTOR:
                    return "Top Contributor";
                case MODERATOR:
                    return "Moderator";
                default:
                    return null;
            }
        }

        public static Drawable getBadgeResource(Context context, int badge) {
            switch (badge) {
                case VERIFIED:
                    return ContextCompat.getDrawable(context, R.drawable.badge_verified);
                case TOP_CONTRIBUTOR:
                    return ContextCompat.getDrawable(context, R.drawable.badge_top_contributor);
                case MODERATOR:
                    return ContextCompat.getDrawable(context, R.drawable.badge_moderator);
                default:
                    return null;
            }
        }
    }
}
