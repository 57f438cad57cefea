/*
 * Shows the signed-in user's notifications, newest first, in pages read from
 * users/{uid}/notifications ordered by timestampCreated/timestamp. onCreateView clears the badge
 * count, sets up the toolbar and calls displayNotifications. That method rebuilds the adapters,
 * state views and scroll listener, then calls loadNotifications for the newest 20. The oldest
 * child of each page becomes the cursor (lastKey, lastTime) from which loadMoreNotifications
 * fetches the next older page when the scroll listener asks for more. NotificationListAdapter
 * reads the parallel lists notification and notificationsId inside a StatesRecyclerViewAdapter,
 * which the load callbacks and a connection listener switch between states.
 */
package app.web.techxee.talkmour;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.techxee.talkmour.Adapters.NotificationListAdapter;
import app.web.techxee.talkmour.FirebaseData.Notification;

import com.facebook.FacebookSdk;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NotificationsFragment extends Fragment {
    private static final String TAG = "NotificationFragment";

    Toolbar notifToolbar;
    ActionBar actionBar;

    SwipeRefreshLayout notificationSwipeRef;
    RecyclerView notificationsRv;
    private StatesRecyclerViewAdapter statesRecyclerViewAdapter;
    LinearLayoutManager layoutManager;
    NotificationListAdapter notificationListAdapter;
    FirebaseRecyclerAdapter notificationsRecyclerAdapter;
    /**
     * Parallel lists: index i of notification and of notificationsId describe the same child, so
     * every insert uses the same index in both.
     */
    ArrayList<Notification> notification = new ArrayList<>();
    ArrayList<String> notificationsId = new ArrayList<>();
    FirebaseAuth mAuth;
    DatabaseReference notifications;
    String mUserId;
    String nodeId;
    /**
     * The key and time of the first child delivered by the latest page; they are the upper bound
     * used for the next page.
     */
    private String lastKey;
    private long lastTime;
    /**
     * Counts the children delivered to the current query; only the first, at 0, sets the cursor,
     * and both loaders reset it.
     */
    private int itemPos = 0;
    /**
     * The first page's query and child listener, removed on refresh or retry before a new one is
     * added, and when the view is destroyed; likewise the connection listener.
     */
    private Query notificationsQuery;
    private ChildEventListener notificationsListener;
    private ValueEventListener connectionListener;

    public NotificationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        notificationSwipeRef = rootView.findViewById(R.id.notificationSwipeRef);
        notificationsRv = rootView.findViewById(R.id.notificationsRv);
        mAuth = FirebaseAuth.getInstance();
        // Read once here and reused in every query path below.
        mUserId = mAuth.getUid();
        // Opening the screen writes 0 to badges/{uid}/notifications.
        removeBadge();
        notifications = FirebaseDatabase.getInstance().getReference().child("users").child(mUserId).child("notifications");
        displayNotifications();

        notifToolbar = rootView.findViewById(R.id.notification_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(notifToolbar);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("Notifications");

        notificationsRv.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(FacebookSdk.getApplicationContext(), R.drawable.rv_divider)));
        notificationSwipeRef.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadNotifications starts the list and paging over, so each notification is
                // added once.
                displayNotifications();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void displayNotifications() {
        // Each call builds a new layout manager, adapter and state views, so a swipe refresh
        // starts from a fresh adapter over the same two lists.
        layoutManager = new LinearLayoutManager(getActivity());
        notificationsRv.setLayoutManager(layoutManager);
        notificationListAdapter = new NotificationListAdapter(getActivity(), notification, notificationsId);

        View loadingView = getLayoutInflater().inflate(R.layout.rv_loading, notificationsRv, false);
        View emptyView = getLayoutInflater().inflate(R.layout.rv_empty, notificationsRv, false);
        View errorView = getLayoutInflater().inflate(R.layout.rv_error, notificationsRv, false);

        ((TextView) emptyView.findViewById(R.id.emptyTv)).setText("You have no notifications. Try posting more!");
        Button retryButton = errorView.findViewById(R.id.retry_button);

        // Each call replaces the connection listener.
        initConnectionCheck();

        // Retry reloads only the first page; the adapters built in this call stay in place.
        retryButton.setOnClickListener(view -> {
            loadNotifications();
        });

        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(notificationListAdapter, loadingView, emptyView, errorView);
        notificationsRv.setAdapter(statesRecyclerViewAdapter);

        // A fresh scroll listener replaces the earlier ones on every call.
        notificationsRv.clearOnScrollListeners();
        notificationsRv.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Each onLoadMore call requests another page from the current cursor.
                loadMoreNotifications();
            }
        });

        loadNotifications();
    }

    public void initConnectionCheck() {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        if (connectionListener != null) connectedRef.removeEventListener(connectionListener);
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // While disconnected the list shows the error state, whose retry button reloads
                // the first page.
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    System.out.println("connected");
                } else {
                    System.out.println("not connected");
                    // error state
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    private void loadNotifications() {
        // Both lists are cleared so that they stay index-aligned, and the earlier first-page
        // listener is removed and paging starts over, so a refresh or retry adds each
        // notification once.
        notification.clear();
        notificationsId.clear();
        if (notificationsQuery != null) notificationsQuery.removeEventListener(notificationsListener);
        itemPos = 0;
        // limitToLast(20) on the timestamp order keeps the 20 largest timestamps, and child events
        // then arrive from the oldest of those to the newest.
        notificationsQuery = FirebaseDatabase.getInstance().getReference().child("users").child(mUserId)
                .child("notifications").orderByChild("timestampCreated/timestamp")
                .limitToLast(20);
        // Children never reach onChildAdded when there are none, so this read shows the empty
        // state and ends the refresh.
        notificationsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }
                notificationSwipeRef.setRefreshing(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        notificationsListener = notificationsQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                if (snapshot.exists()) {
                    Notification n = snapshot.getValue(Notification.class);
                    // Inserting at 0 reverses the arrival order, so the newest ends up first:
                    // timestamps 10, 20, 30 delivered in that order read 30, 20, 10 in the list.
                    notification.add(0, n);
                    // The first child delivered is the oldest of the page, so its key and time
                    // become the paging cursor.
                    if (itemPos++ == 0) {
                        // endAt(lastTime, lastKey) in the next page resumes at this child only if
                        // lastTime equals the value the query orders by for it.
                        lastKey = String.valueOf(snapshot.getKey());
                        lastTime = n.getTimestampCreatedLong();
                    }
                    notificationsId.add(0, snapshot.getKey());
                    // A first notification leaves the empty state.
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                    notificationListAdapter.notifyDataSetChanged();
                    notificationSwipeRef.setRefreshing(false);
                } else {
                    Toast.makeText(FacebookSdk.getApplicationContext(), "No notifications", Toast.LENGTH_SHORT).show();
                    // empty state
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadMoreNotifications() {
        // Pages in the first page's timestamp order: the 20 older than lastKey, and lastKey itself.
        Query query = FirebaseDatabase.getInstance().getReference().child("users").child(mUserId)
                .child("notifications").orderByChild("timestampCreated/timestamp").endAt(lastTime, lastKey)
                .limitToLast(21);

        // Resetting itemPos makes the first child of this page, its oldest, the next cursor.
        itemPos = 0;

        // The old cursor is copied before the callback overwrites lastKey, so the comparison below
        // still sees it.
        String excludeKey = lastKey;

        // Fixed when the request starts; every child goes in at this same index, so each newer
        // child pushes the earlier ones down. Example: with 20 rows shown and a page delivering
        // timestamps 5, 6, 7, each inserted at index 20, the tail reads 7, 6, 5 and the list stays
        // newest first.
        int notifSize = notification.size();


        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                if (itemPos++ == 0) {
                    lastKey = String.valueOf(snapshot.getKey());
                    lastTime = snapshot.getValue(Notification.class).getTimestampCreatedLong();
                    Log.d(TAG, "loadMoreTopics(), last key: " + snapshot.getKey());
                }

                // The cursor child is already the last row of the previous page, so it is skipped
                // here; it still counts for itemPos.
                if (!snapshot.getKey().equals(excludeKey)) {
                    Notification n = snapshot.getValue(Notification.class);
                    notification.add(notifSize, n);
                    notificationsId.add(notifSize, snapshot.getKey());
                    notificationListAdapter.notifyDataSetChanged();
                }
                notificationSwipeRef.setRefreshing(false);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are detached with the view so their callbacks stop touching the destroyed
        // views.
        notificationsQuery.removeEventListener(notificationsListener);
        FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
    }

    public void removeBadge() {
        final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference();
        // The write is skipped when no user is signed in.
        if (mAuth.getUid() != null) {
            userRef.child("badges").child(mAuth.getUid()).
                    child("notifications").setValue(0).addOnSuccessListener(aVoid -> {
            });
        }
    }


    /**
     * Binds one notification row; each setter looks up its view in mView on every call.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View mView;
        Context mContext;

        public NotificationViewHolder(View itemView, Context c) {
            super(itemView);
            mView = itemView;
            mContext = c;
        }

        public void setText(String text) {
            TextView textView = mView.findViewById(R.id.notificationTv);
            // The text is rendered as HTML, so tags in it become styling.
            textView.setText(Html.fromHtml(text));
        }

        public void setIcon(String type, String fromId) {
            final CircleImageView iconImage;
            final CircleImageView userImage = mView.findViewById(R.id.userImg);
            iconImage = mView.findViewById(R.id.notificationIcon);

            // The sender's thumbnail is looked up at thumb_images/{fromId} in Storage and loaded
            // into the notification icon with the default user drawable as placeholder; a failed
            // lookup is only logged and leaves the icon as it was.
            FirebaseStorage.getInstance().getReference().child("thumb_images").child(fromId).getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            Picasso.get().load(uri.toString()).placeholder(R.drawable.ic_default_user).into(iconImage);
                            Log.d(TAG, "Firebase Storage-Comment: Image is fetched");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "Firebase Storage: Error occurred, " + e.getMessage());
                }
            });

            switch (type) {
                case "follow":
                case "comment":
            }

        }

        public void setTime(long time) {

            TextView timeTv = mView.findViewById(R.id.timeTv);

            // GetTimeAgo turns the timestamp into relative text, using mContext.
            String lastSeenTime = GetTimeAgo.getTimeAgo(time, mContext);

            Log.d(TAG, "Notification Time: " + lastSeenTime);

            timeTv.setText(lastSeenTime);
        }
    }
}
