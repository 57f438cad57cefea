package app.web.techxee.talkmour;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, the way a launcher would, and prints what the screen
 * shows. With -Dusername=NAME it also signs in as NAME and prints the screen that follows.
 * Run it with README's start command; the test run leaves it out.
 */
public class AppHost extends TestSupport {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = follow(screen);
        String username = System.getProperty("username", "");
        if (!username.isEmpty()) {
            ((EditText) screen.findViewById(R.id.usernameEt)).setText(username);
            screen.findViewById(R.id.startBtn).performClick();
            idle();
            follow(screen);
        }
    }

    /** Opens the activity that the given one started, if any, and prints the screen. */
    private Activity follow(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> type = Activity.class;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        return activity;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hint = view instanceof EditText && ((EditText) view).getHint() != null
                ? " (" + ((EditText) view).getHint() + ")" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text + hint);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
