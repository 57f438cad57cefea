package app.web.techxee.talkmour;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.techxee.talkmour.FirebaseData.Info;
import app.web.techxee.talkmour.FirebaseData.UserSettings;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the database and sign-in of the stand-ins, the main looper, and screens.
 * Robolectric makes a new Application for every test, so each starts with an empty database and
 * nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    /**
     * Android creates the manifest's content providers when the app's process starts; Robolectric
     * doesn't, so this does it for Facebook's, which initialises the SDK, and Picasso's, which
     * gives Picasso.get() its context.
     */
    @Before
    public void startProcess() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Runs what is waiting on the main looper: database events, task listeners, UI posts. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void put(String path, Object value) {
        db(path).setValue(value);
        idle();
    }

    /** The stored value at a path, as getValue() gives it (maps, lists, Long, String, Boolean), or null. */
    static Object read(String path) {
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** Signs in as a known user: the auth stand-in only makes new ones, so the test sets it. */
    static void signInAs(String uid) {
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            Constructor<FirebaseUser> make = FirebaseUser.class.getDeclaredConstructor(FirebaseAuth.class, String.class);
            make.setAccessible(true);
            Field user = FirebaseAuth.class.getDeclaredField("user");
            user.setAccessible(true);
            user.set(auth, make.newInstance(auth, uid));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user as StartActivity writes one: info and settings. */
    static void addUser(String uid, String name, String startMessages, String profileType) {
        put("users/" + uid + "/info", new Info(21, "status of " + name, "male", "female", name, name,
                null, "", profileType, null));
        put("users/" + uid + "/settings", new UserSettings(true, startMessages, false));
    }

    /** Stores a thumbnail for the user, as the app reads it from thumb_images/{uid}. */
    static void thumbnail(String uid) {
        File thumb = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(new byte[] {1, 2, 3});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        FirebaseStorage.getInstance().getReference().child("thumb_images/" + uid).putFile(Uri.fromFile(thumb));
        idle();
    }

    static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    static Intent intent(Class<? extends Activity> type) {
        return new Intent(Intent.ACTION_MAIN).setClassName("app.web.techxee.talkmour", type.getName());
    }

    /** The activity that the given one started last, or null. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text on the clipboard. */
    static String clip() {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Lays a list out with room for its rows, so that its adapter binds them. */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        idle();
    }

    /** Lays a list out a few rows high and scrolls it to its end, so that its rows are recycled. */
    static void scrollToEnd(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        list.scrollBy(0, 100000);
        idle();
    }

    /**
     * Refreshes a list as pulling it down does. A pull ends in the spinner's animation, which
     * Robolectric never draws to its end, so this calls the listener the pull would.
     */
    static void pullToRefresh(RecyclerView list) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The items of the popup menu (androidx PopupMenu, shown as a PopupWindow) that opened last. */
    static List<MenuItem> popupItems() {
        List<MenuItem> items = new ArrayList<>();
        ListView list = popupList();
        for (int i = 0; i < list.getCount(); i++) {
            items.add((MenuItem) list.getItemAtPosition(i));
        }
        return items;
    }

    /** Taps the row of the item with this id in the popup menu that opened last. */
    static void pick(int itemId) {
        ListView list = popupList();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + itemId);
    }

    private static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<View> views = new ArrayList<>();
        views.add(popup.getContentView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ListView) {
                return (ListView) views.get(i);
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        throw new AssertionError("No popup menu");
    }

    /** Every text shown below a view, visible or not, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
