/*
 * Tests the Messages part of the main screen: the accepted-conversations list and the requests
 * list inside MainMessagesFragment, their tab badges, loading older pages, and row rebinding.
 * openMessages signs in as "me" and selects the Messages tab. Conversations are seeded under
 * conversations/me with conversation or put. Each test checks rows after a layout pass and the
 * values read back from storage.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.web.techxee.talkmour.FirebaseData.Conversations;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

public class ConversationsTest extends TestSupport {

    private MainActivity main;

    /** Signs in as "me" and opens the Messages destination. */
    private MainMessagesFragment openMessages() {
        signInAs("me");
        addUser("me", "Me", "all", "public");
        main = open(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.navigationTabs)).getTabAt(1).select();
        idle();
        return (MainMessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    /**
     * Returns the first MessagesFragment among the children, or null.
     */
    private MessagesFragment myMessages() {
        for (Fragment f : openMessages().getChildFragmentManager().getFragments()) {
            if (f instanceof MessagesFragment) {
                return (MessagesFragment) f;
            }
        }
        return null;
    }

    private static void conversation(String key, String with, String message, boolean seen) {
        // Only the key, partner, message and seen flag vary; the last argument stays false here,
        // while the rebind test stores true for a secret conversation.
        put("conversations/me/accepted/" + key, new Conversations(message, seen, null, with, true, with, false));
    }

    private static boolean bold(View row) {
        // Unseen conversations draw their message line in bold; this reads that style.
        return ((TextView) row.findViewById(R.id.messageTv)).getTypefaceStyle() == Typeface.BOLD;
    }

    @Test
    public void myConversationsShowNewestFirstAndOpeningOneMarksItSeen() {
        addUser("ann", "Ann", "all", "public");
        addUser("bob", "Bob", "all", "public");
        conversation("c1", "ann", "see you at 8", false);
        conversation("c2", "bob", "thanks!", true);
        RecyclerView list = myMessages().messagesRv;
        layout(list);
        // c2 comes before c1, so the newer key is listed first.
        View bob = list.findViewHolderForAdapterPosition(0).itemView;
        View ann = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(texts(bob).containsAll(List.of("Bob", "thanks!")));
        assertTrue(texts(ann).containsAll(List.of("Ann", "see you at 8")));
        assertFalse(bold(bob));
        assertTrue(bold(ann));

        // The click marks c1 seen in storage, un-bolds the row after layout, and opens the chat as
        // an accepted conversation.
        click(ann);
        assertEquals(true, read("conversations/me/accepted/c1/seen"));
        layout(list);
        assertFalse(bold(list.findViewHolderForAdapterPosition(1).itemView));
        Intent chat = started(main);
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("c1", chat.getStringExtra("conv_key"));
        assertEquals("ann", chat.getStringExtra("user_key"));
        assertEquals("accepted", chat.getStringExtra("conv_type_key"));
    }

    @Test
    public void aRowReboundToASecretConversationShowsNothingOfTheEarlierUser() {
        addUser("ann", "Ann", "all", "public");
        addUser("bob", "Bob", "all", "public");
        put("users/bob/lastSeen", 5L);
        conversation("c1", "ann", "hi", false);
        RecyclerView list = myMessages().messagesRv;
        layout(list);
        // Rebinds the same row to bob with the secret flag set, while bob has a lastSeen value.
        put("conversations/me/accepted/c1", new Conversations("psst", true, null, "bob", true, "bob", true));
        layout(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row keeps no background from Ann's earlier bind.
        assertNull(row.getBackground());
        // Changes to Ann after the rebind must not reach the row: it stays "Anonymous" with no
        // online mark.
        put("users/ann/info/name", "Ann Lee");
        put("users/ann/lastSeen", 1L);
        assertEquals("Anonymous", ((TextView) row.findViewById(R.id.usernameTv)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.onlineIv).getVisibility());
    }

    @Test
    public void tabBadgesShowTheCountsAndClearWhenTheirTabOpens() {
        put("badges/me/messages", 3);
        put("badges/me/message_requests", 2);
        MainMessagesFragment messages = openMessages();
        TabLayout tabs = messages.getView().findViewById(R.id.result_tabs);
        // Messages opens on tab 0, which sets that badge to 0 in storage and shows none; tab 1
        // keeps its badge of 2.
        assertEquals(0L, read("badges/me/messages"));
        assertNull(tabs.getTabAt(0).getBadge());
        assertEquals(2, tabs.getTabAt(1).getBadge().getNumber());

        tabs.getTabAt(1).select();
        idle();
        assertEquals(0L, read("badges/me/message_requests"));
        assertNull(tabs.getTabAt(1).getBadge());
        // The badge of a tab that is not selected follows later stored values.
        put("badges/me/messages", 5);
        assertEquals(5, tabs.getTabAt(0).getBadge().getNumber());
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderConversations() {
        addUser("ann", "Ann", "all", "public");
        for (int i = 0; i < 25; i++) {
            conversation(String.format("c%02d", i), "ann", "message " + i, true);
        }
        MessagesFragment fragment = myMessages();
        RecyclerView list = fragment.messagesRv;
        layout(list);
        // The first page holds 20 conversations; scrollToEnd loads the other five.
        assertEquals(20, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(25, list.getAdapter().getItemCount());
        // conversationIds runs from the newest key, so c24 leads, c04 is entry 20, and c00 is
        // last.
        assertEquals("c24", fragment.conversationIds.get(0));
        assertEquals("c04", fragment.conversationIds.get(20));
        assertEquals("c00", fragment.conversationIds.get(24));
    }

    @Test
    public void requestsPageOnlyUnacceptedOnesAndShowEachOnceAfterAChange() {
        addUser("ann", "Ann", "all", "public");
        for (int i = 0; i < 22; i++) {
            put(String.format("conversations/me/requests/r%02d", i),
                    new Conversations("message " + i, true, null, "ann", i == 0, "ann", false));
        }
        MessageRequestsFragment requests = (MessageRequestsFragment) openMessages().getChildFragmentManager().getFragments().get(1);
        RecyclerView list = requests.messagesRv;
        scrollToEnd(list);
        // 21 is the 22 seeded requests minus r00.
        assertEquals(21, requests.conversationIds.size());
        assertFalse(requests.conversationIds.contains("r00"));

        put("conversations/me/requests/r21/seen", false);
        put("conversations/me/requests/r22", new Conversations("hi", false, null, "ann", false, "ann", false));
        // After r21 changes and r22 is added, the count stays 21 with r22 then r21 at the head, so
        // r21 moved rather than showing twice.
        assertEquals(21, requests.conversationIds.size());
        assertEquals(List.of("r22", "r21"), requests.conversationIds.subList(0, 2));
    }

    @Test
    public void noConversationsShowsTheEmptyView() {
        RecyclerView list = myMessages().messagesRv;
        layout(list);
        // An empty list still has one adapter item, the empty view.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Nothing here yet"));
    }
}
