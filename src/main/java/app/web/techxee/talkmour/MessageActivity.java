/*
 * Shows and sends the messages of one conversation. onCreate reads the extras and titles the
 * toolbar. When a conversation key is known, loadMessages listens on messages/{convKey} and
 * appends each message to the messages and messageKeys lists, which MessagesAdapter also holds.
 * sendMessage first writes the conversation entries. A new chat creates the key and both users'
 * entries and then starts loadMessages; otherwise updateConversation refreshes each side's entry.
 * It then pushes the message itself and changes the adapter's sent icon when the write succeeds.
 */
package app.web.techxee.talkmour;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.Adapters.MessagesAdapter;
import app.web.techxee.talkmour.FirebaseData.Conversations;
import app.web.techxee.talkmour.FirebaseData.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The chat with one user. Extras: user_key (the other user's uid), conv_key (an existing
 * conversation, optional), conv_type_key ("accepted" or "requests"), topic_key (optional) and
 * anon_key. The first message of a new chat makes the conversation: the sender's entry under
 * accepted, the receiver's under requests; a reply to a request moves it to accepted.
 */
public class MessageActivity extends BaseActivity {

    static final String TAG = "MessageActivityTAG";

    DatabaseReference mDb = FirebaseDatabase.getInstance().getReference();
    /**
     * Read once when the activity is constructed, and never refreshed afterwards.
     */
    String myUid = FirebaseAuth.getInstance().getUid();
    String otherUid;
    String convKey;
    /**
     * The branch holding this user's entry. updateConversation switches it to accepted on the
     * first reply to a request, so that move starts only once.
     */
    String convType;
    String topicKey;
    boolean anon;

    /**
     * messages and messageKeys stay index-aligned, because each add to one is matched by an add to
     * the other. The adapter reads both lists by the same index.
     */
    ArrayList<Message> messages = new ArrayList<>();
    ArrayList<String> messageKeys = new ArrayList<>();
    MessagesAdapter messagesAdapter;
    RecyclerView messagesRv;
    EditText messageEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        otherUid = getIntent().getStringExtra("user_key");
        convKey = getIntent().getStringExtra("conv_key");
        convType = getIntent().getStringExtra("conv_type_key");
        // Without the extra the chat counts as already accepted, so sending never tries to move a
        // request entry.
        if (convType == null) {
            convType = FirebaseValues.ACCEPTED_TABLE;
        }
        topicKey = getIntent().getStringExtra("topic_key");
        anon = getIntent().getBooleanExtra("anon_key", false);

        Toolbar toolbar = findViewById(R.id.chat_toolbar);
        setSupportActionBar(toolbar);
        if (anon) {
            getSupportActionBar().setTitle("Anonymous");
        } else {
            // The name arrives asynchronously and sets the title then. A failed read leaves the
            // toolbar's existing title.
            mDb.child("users").child(otherUid).child("info").child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    getSupportActionBar().setTitle(dataSnapshot.getValue(String.class));
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }

        // With a topic, position 0 is the topic header, so a placeholder entry stands there.
        if (topicKey != null) {
            messages.add(new Message());
            messageKeys.add("");
        }
        messagesAdapter = new MessagesAdapter(this, messages, messageKeys, myUid, convKey, topicKey);
        messagesRv = findViewById(R.id.messagesRv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // stackFromEnd pins a short list to the bottom, so the newest messages sit just above the
        // input.
        layoutManager.setStackFromEnd(true);
        messagesRv.setLayoutManager(layoutManager);
        messagesRv.setAdapter(messagesAdapter);
        // A new chat has no key yet. Loading starts in sendMessage once the first message creates
        // one.
        if (convKey != null) {
            loadMessages();
        }

        messageEt = findViewById(R.id.messageEt);
        Button sendBtn = findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of trim, text made only of whitespace arrives as empty and is dropped.
                sendMessage(messageEt.getText().toString().trim());
            }
        });
    }

    /**
     * Keeps the list in step with messages/{convKey}, in key order.
     */
    private void loadMessages() {
        // orderByKey returns push keys in creation order, so rows arrive oldest first.
        // onChildAdded fires once for each existing message and then once for each new one,
        // including this user's own sends.
        mDb.child(FirebaseValues.MESSAGES_TABLE).child(convKey).orderByKey().addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                messages.add(snapshot.getValue(Message.class));
                messageKeys.add(snapshot.getKey());
                // With a topic, the placeholder holds index 0, so the first real message lands at
                // index 1.
                messagesAdapter.notifyItemInserted(messages.size() - 1);
                messagesRv.scrollToPosition(messages.size() - 1);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // MessagesAdapter takes a row out itself once its delete succeeds.
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(MessageActivity.this, "Could not load the messages", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendMessage(final String text) {
        if (text.isEmpty()) {
            return;
        }
        // The input is cleared before the writes start, so a failed write does not bring the text
        // back.
        messageEt.setText("");
        DatabaseReference conversations = mDb.child(FirebaseValues.CONVERSATIONS_TABLE);
        if (convKey == null) {
            // A new chat: the sender has accepted it, the receiver gets it as a request.
            convKey = conversations.child(myUid).child(FirebaseValues.ACCEPTED_TABLE).push().getKey();
            conversations.child(myUid).child(FirebaseValues.ACCEPTED_TABLE).child(convKey)
                    .setValue(new Conversations(text, true, topicKey, otherUid, true, myUid, anon));
            // The receiver's entry differs from the sender's in its boolean flags and in the uid
            // it points to, so each side's entry names the other user.
            conversations.child(otherUid).child(FirebaseValues.REQUESTS_TABLE).child(convKey)
                    .setValue(new Conversations(text, false, topicKey, myUid, false, myUid, anon));
            // The adapter is rebuilt because the old one was created with a null key. It gets the
            // same list objects, so rows already shown are kept.
            messagesAdapter = new MessagesAdapter(this, messages, messageKeys, myUid, convKey, topicKey);
            messagesRv.setAdapter(messagesAdapter);
            loadMessages();
        } else {
            updateConversation(conversations.child(myUid), text, true);
            updateConversation(conversations.child(otherUid), text, false);
        }

        // The sending icon is set before the write. A failed push never reaches the success
        // listener, so the icon stays at sending.
        messagesAdapter.updateSent(R.drawable.sending);
        // Both paths above have set convKey by this point, so the message lands under the
        // conversation just written or updated.
        mDb.child(FirebaseValues.MESSAGES_TABLE).child(convKey).push().setValue(new Message(text, "text", myUid))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        messagesAdapter.updateSent(R.drawable.sent);
                        messagesAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Puts the last message and its seen flag on one user's entry of this conversation, wherever
     * it stands. A reply to a request moves the replier's entry to accepted.
     */
    private void updateConversation(final DatabaseReference userConversations, final String text, final boolean mine) {
        // Both locations are built because the entry may sit under either branch.
        final DatabaseReference accepted = userConversations.child(FirebaseValues.ACCEPTED_TABLE).child(convKey);
        final DatabaseReference request = userConversations.child(FirebaseValues.REQUESTS_TABLE).child(convKey);
        // Only the replier's own entry moves; the other user's entry takes the path below.
        // convType is switched before the asynchronous read, so a quick second send does not start
        // a second move.
        if (mine && convType.equals(FirebaseValues.REQUESTS_TABLE)) {
            convType = FirebaseValues.ACCEPTED_TABLE;
            request.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Conversations pending = snapshot.getValue(Conversations.class);
                    if (pending != null) {
                        // The accepted entry copies the pending entry's fields but takes the new
                        // text and sets both flags to true. The request entry is removed only
                        // after this copy, and nothing happens if it has already gone.
                        accepted.setValue(new Conversations(text, true, pending.getTopicId(),
                                pending.getConversationWith(), true, pending.getSenderId(), pending.isSecret()));
                        snapshot.getRef().removeValue();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
            return;
        }
        accepted.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // An entry missing from accepted is assumed to sit under requests. The seen flag
                // is true for the sender's own entry and false for the other user's.
                DatabaseReference entry = snapshot.exists() ? accepted : request;
                entry.child("message").setValue(text);
                entry.child(FirebaseValues.Conversations.SEEN).setValue(mine);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
}
