/*
 * Checks the chat screen against stored data: each test seeds paths with put, drives the screens
 * with clicks, and reads paths back to see what the app wrote. One test follows a first message
 * sent from a profile through the receiver's requests tab to a conversation accepted on both
 * sides. The other tests use the fixed conversation from topicChat to check the header and message
 * order, deletion by long press, and rating the topic's owner. The helpers find list rows after a
 * layout pass and find dialog buttons by their label.
 */
package app.web.techxee.talkmour;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Message;
import app.web.techxee.talkmour.FirebaseData.Rating;
import app.web.techxee.talkmour.FirebaseData.Topics;

import com.google.android.material.tabs.TabLayout;
import com.hsalf.smilerating.SmileRating;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class ChatTest extends TestSupport {

    /**
     * Types into the message box and presses send; blank text is stored nowhere, as the
     * empty-message test shows.
     */
    private static void send(MessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEt)).setText(text);
        click(chat.findViewById(R.id.sendBtn));
    }

    /**
     * Lays the list out first, because only bound positions have a view holder; an unbound
     * position would give null and fail here.
     */
    private static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search for the first Button whose text equals the label exactly, or null; used
     * for dialogs whose buttons are not found by id.
     */
    private static View button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Casts a read so child keys can be counted or listed; a path that holds a plain value fails
     * with ClassCastException.
     */
    private static Map<?, ?> map(String path) {
        return (Map<?, ?>) read(path);
    }

    /** Opens a chat with "bob" in conversation c1 bound to topic t1 of "bob", messages m1 (mine) and m2 (his). */
    private static MessageActivity topicChat() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        addUser("bob", "Bob", "all", "public");
        put("topics/t1", new Topics("Best pizza in town?", 0, 0, 0, false, "bob", false, "text"));
        // m2 is written before m1, yet the key-order test expects m1 to show first.
        put("messages/c1/m2", new Message("his answer", "text", "bob"));
        put("messages/c1/m1", new Message("my question", "text", "me"));
        // Passes user, conversation and topic extras but no conv_type_key.
        return open(MessageActivity.class, intent(MessageActivity.class).putExtra("user_key", "bob")
                .putExtra("conv_key", "c1").putExtra("topic_key", "t1"));
    }

    @Test
    public void messageFromAProfileBecomesARequestThatTheReplyAcceptsAndTheProfileFindsAgain() {
        addUser("a", "Ann", "all", "public");
        addUser("b", "Bob", "all", "public");
        put("users/b/lastSeen", 1L);
        signInAs("a");
        ActivityController<ProfileActivity> profile = controller(ProfileActivity.class,
                intent(ProfileActivity.class).putExtra("USER_UID", "b"));
        click(profile.get().findViewById(R.id.sendMessageBtn));
        Intent toChat = started(profile.get());
        assertEquals(MessageActivity.class.getName(), toChat.getComponent().getClassName());
        assertEquals("b", toChat.getStringExtra("user_key"));
        ActivityController<MessageActivity> chat = controller(MessageActivity.class, toChat);
        send(chat.get(), "Hello Bob");
        // A's screens close before B, on the same device here, signs in.
        chat.pause().stop().destroy();
        profile.pause().stop().destroy();
        // The conversation key is created by the first send, so it is taken from a's accepted
        // list, which holds only this conversation at this point.
        String conv = map("conversations/a/accepted").keySet().iterator().next().toString();
        // The receiver holds the same key under requests, carrying the last message.
        assertEquals("Hello Bob", read("conversations/b/requests/" + conv + "/message"));

        signInAs("b");
        MainActivity main = open(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.navigationTabs)).getTabAt(1).select();
        idle();
        Fragment messages = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        ((TabLayout) messages.getView().findViewById(R.id.result_tabs)).getTabAt(1).select();
        idle();
        MessageRequestsFragment requests = null;
        // Keeps the last MessageRequestsFragment among the children; if there is none, requests
        // stays null and row fails.
        for (Fragment f : messages.getChildFragmentManager().getFragments()) {
            if (f instanceof MessageRequestsFragment) {
                requests = (MessageRequestsFragment) f;
            }
        }
        View request = row(requests.messagesRv, 0);
        assertTrue(texts(request).containsAll(List.of("Ann", "Hello Bob")));
        click(request);
        Intent toReply = started(main);
        // The reply opens as a request conversation, which the first send from b turns into an
        // accepted one.
        assertEquals("requests", toReply.getStringExtra("conv_type_key"));
        assertEquals(conv, toReply.getStringExtra("conv_key"));
        assertEquals("a", toReply.getStringExtra("user_key"));
        MessageActivity reply = open(MessageActivity.class, toReply);
        assertTrue(texts(row(reply.messagesRv, 0)).contains("Hello Bob"));
        send(reply, "Hi Ann");

        // After the reply, both sides list the conversation as accepted, each pointing at the
        // other user, b's request entry is gone, and both messages sit under the same key.
        assertEquals("Hi Ann", read("conversations/a/accepted/" + conv + "/message"));
        assertEquals("b", read("conversations/a/accepted/" + conv + "/conversationWith"));
        assertEquals("Hi Ann", read("conversations/b/accepted/" + conv + "/message"));
        assertEquals("a", read("conversations/b/accepted/" + conv + "/conversationWith"));
        assertNull(read("conversations/b/requests"));
        assertEquals(2, map("messages/" + conv).size());

        signInAs("a");
        ProfileActivity again = open(ProfileActivity.class, intent(ProfileActivity.class).putExtra("USER_UID", "b"));
        click(again.findViewById(R.id.sendMessageBtn));
        // Signed in again as a, the profile button reuses the existing conversation key instead of
        // creating a new one.
        assertEquals(conv, started(again).getStringExtra("conv_key"));
    }

    @Test
    public void topicChatShowsTheHeaderThenMessagesInKeyOrderAndSendsNoEmptyMessage() {
        MessageActivity chat = topicChat();
        RecyclerView list = chat.messagesRv;
        // Position 0 is the topic header, so messages start at position 1, with m1 before m2 by
        // key order.
        assertTrue(texts(row(list, 0)).contains("Best pizza in town?"));
        assertTrue(texts(row(list, 1)).contains("my question"));
        assertTrue(texts(row(list, 2)).contains("his answer"));
        // Whitespace-only text stores no message and creates no conversation entries.
        send(chat, "   ");
        assertEquals(2, map("messages/c1").size());
        assertNull(read("conversations"));
    }

    @Test
    public void longPressDeletesMyOwnMessage() {
        MessageActivity chat = topicChat();
        // Row 1 is m1, which "me" sent; performLongClick returns true only when a listener handled
        // the press.
        assertTrue(row(chat.messagesRv, 1).performLongClick());
        // The item in the first dialog opens a confirmation dialog, which becomes the latest
        // dialog.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete Message").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("messages/c1/m1"));
        assertNotNull(read("messages/c1/m2"));
        layout(chat.messagesRv);
        // Two items remain: the header and his answer.
        assertEquals(2, chat.messagesRv.getAdapter().getItemCount());
        assertTrue(texts(row(chat.messagesRv, 1)).contains("his answer"));
    }

    @Test
    public void ratingTheTopicOwnerAddsToTheirRating() {
        // A total of 9 over 2 rates shows in the header as 9 / 2 = 4.5.
        put("rating/bob", new Rating(9f, 2));
        MessageActivity chat = topicChat();
        View header = row(chat.messagesRv, 0);
        assertTrue(texts(header).contains("4.5/5"));
        click(header.findViewById(R.id.rateUserTv));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SmileRating) dialog.findViewById(R.id.smile_rating)).setSelectedSmile(3);
        click(dialog.findViewById(R.id.submitRatingBtn));
        assertEquals(13L, read("rating/bob/total_rating"));
        assertEquals(3L, read("rating/bob/no_of_rates"));
        // The rater's score is also kept under the owner's user record, keyed by the rater's id.
        assertEquals(4L, read("users/bob/rating/me"));
        assertEquals("Thanks for rating the conversation", ShadowToast.getTextOfLatestToast());
    }
}
