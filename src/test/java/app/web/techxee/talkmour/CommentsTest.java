/*
 * Tests the comments list of the TopicDisplay screen for topic t1. Before each test the topic is
 * seeded by TopicDisplayTest.seedOlgasTopic, and each test adds comments with comment(key, user,
 * text, parent), where a parent of "default" marks a top-level comment. The tests cover the
 * options popup (delete, copy, share), quoted replies and deleted parents, names in recycled rows,
 * opening a commenter's profile, loading older comments when scrolling up, and the empty state.
 * Rows are looked up only after a layout pass, because they exist only once bound.
 */
package app.web.techxee.talkmour;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static app.web.techxee.talkmour.TopicDisplayTest.*;
import static org.junit.Assert.*;

public class CommentsTest extends TestSupport {

    private TopicDisplay screen;
    private RecyclerView list;

    /** Topic t1 by "owner" (Olga), 2 on its comment counter, viewed by "me". */
    @Before
    public void seed() {
        TopicDisplayTest.seedOlgasTopic();
    }

    /**
     * Reads the text of a TextView by id inside a row; fails if the row has no such view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void showComments() {
        screen = show("t1");
        list = screen.findViewById(R.id.commentsRv);
    }

    /**
     * Opens the row's popup menu and picks the item with this id.
     */
    private void options(int position, int item) {
        click(row(position).findViewById(R.id.options));
        pick(item);
    }

    @Test
    public void ownCommentIsDeletedAndUncounted() {
        comment("c1", "owner", "First", "default");
        comment("c2", "me", "Mine", "default");
        showComments();
        // Olga's comment offers "me" no item with id 4, the delete entry; only the user's own
        // comment has it.
        click(row(0).findViewById(R.id.options));
        for (MenuItem item : popupItems()) {
            assertNotEquals(4, item.getItemId());
        }
        options(1, 4);
        assertNull(read("comments/t1/c2"));
        assertNotNull(read("comments/t1/c1"));
        // The seed puts 2 on the topic's counter, and one deletion lowers it to 1.
        assertEquals(1L, read("topics/t1/comments"));
        assertEquals("Comment deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen.commentsListAdapter.getItemCount());
    }

    @Test
    public void commentTextAndLinkAreCopiedAndShared() {
        comment("c1", "owner", "First", "default");
        showComments();
        options(0, R.id.copy_text_btn);
        assertEquals("First", clip());
        options(0, R.id.copy_link_btn);
        assertEquals("https://www.forum.example/comment/t1/c1", clip());
        options(0, R.id.share_comment_btn);
        Intent share = started(screen);
        // Sharing opens the topic composer with the comment link in its TOPIC_LINK extra.
        assertEquals(CreateTopicActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://www.forum.example/comment/t1/c1", share.getStringExtra("TOPIC_LINK"));
    }

    @Test
    public void replyQuotesItsParentWhichOpensAtThatComment() {
        comment("c1", "owner", "First", "default");
        comment("c2", "me", "Agreed", "c1");
        // Parent c0 does not exist, so its quote shows the deleted-comment text.
        comment("c3", "owner", "Orphan", "c0");
        showComments();
        View reply = row(1);
        assertEquals("First", text(reply, R.id.userCommentTv));
        assertEquals("Olga", text(reply, R.id.replyUserNameTv));
        assertEquals("Agreed", text(reply, R.id.commentTextTv));
        assertEquals("Comment has been deleted", text(row(2), R.id.userCommentTv));
        // Tapping the quote opens the same screen at the parent comment.
        click(row(1).findViewById(R.id.userCommentTv));
        Intent parent = started(screen);
        assertEquals(TopicDisplay.class.getName(), parent.getComponent().getClassName());
        assertEquals("t1", parent.getStringExtra("topic_key"));
        assertEquals("c1", parent.getStringExtra("comment_key"));
    }

    @Test
    public void rowsRecycledWhileScrollingShowOnlyTheirOwnCommentsNames() {
        addUser("bob", "Bob", "all", "public");
        comment("a1", "owner", "parent", "default");
        comment("a2", "bob", "parent", "default");
        // Two parents, then ten replies: k01 to k05 by bob reply to Olga's a1, and k06 to k10 by
        // Olga reply to bob's a2. Each reply's text is its author's id, so rows can be told apart.
        for (int i = 1; i <= 10; i++) {
            String uid = i <= 5 ? "bob" : "owner";
            comment(String.format("k%02d", i), uid, uid, i <= 5 ? "a1" : "a2");
        }
        showComments();
        // A list 400 pixels tall shows only a few rows, so scrolling makes view holders move
        // between Bob's replies and Olga's.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        list.scrollBy(0, -100000);
        idle();
        list.scrollBy(0, 450);
        // Renaming Olga after the scroll must not reach the author name on Bob's replies; a name
        // listener left over from a recycled row would overwrite it.
        put("users/owner/info/name", "Olga Ray");
        assertEquals("Bob", bobsReplies(R.id.uNameTv));
        put("users/bob/info/name", "Bob Roe");
        // Bob's replies quote a1 by Olga, so their quoted name follows her rename and does not
        // follow Bob's.
        assertEquals("Olga Ray", bobsReplies(R.id.replyUserNameTv));
    }

    /** The one text that the view of this id shows in each of Bob's replies in sight. */
    private String bobsReplies(int id) {
        // The set merges equal texts, so a size of 1 shows that every Bob reply in sight agrees;
        // the check also fails if none is in sight.
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.replyUserNameTv) != null && text(row, R.id.commentTextTv).equals("bob")) {
                shown.add(text(row, id));
            }
        }
        assertEquals(1, shown.size());
        return shown.iterator().next();
    }

    @Test
    public void commentersAvatarOpensTheirProfile() {
        comment("c1", "owner", "First", "default");
        showComments();
        assertEquals("Olga", text(row(0), R.id.uNameTv));
        click(row(0).findViewById(R.id.userImg));
        Intent profile = started(screen);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("owner", profile.getStringExtra("USER_UID"));
    }

    @Test
    public void scrollingUpLoadsTheTenBeforeUntilNoneAreLeft() {
        // Fifteen comments k01 to k15. The first load holds the newest ten, k06 to k15, so the top
        // row is Comment 6.
        for (int i = 1; i <= 15; i++) {
            comment(String.format("k%02d", i), "owner", "Comment " + i, "default");
        }
        showComments();
        assertEquals(10, screen.commentsListAdapter.getItemCount());
        assertEquals("Comment 6", screen.comments.get(0).getText());
        scrollUp();
        // Scrolling to the top adds the five older comments in order, so Comment 1 is first and
        // Comment 6 is now at index 5.
        assertEquals(15, screen.commentsListAdapter.getItemCount());
        assertEquals("Comment 1", screen.comments.get(0).getText());
        assertEquals("Comment 6", screen.comments.get(5).getText());
        scrollUp();
        // A second pull with nothing older keeps 15 items, shows a toast, and hides the pull hint.
        assertEquals(15, screen.commentsListAdapter.getItemCount());
        assertEquals("No more comments!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.pullTv).getVisibility());
    }

    /** Lays the list out short, so that it scrolls, and drags it down then back to the top. */
    private void scrollUp() {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        // Scrolls down first, so the later scroll back to the top is a real upward move.
        list.scrollBy(0, 100);
        list.scrollBy(0, -100000);
        idle();
    }

    @Test
    public void noCommentsShowsTheEmptyState() {
        showComments();
        layout(list);
        assertTrue(texts(list).contains("OOPS! There are no comments yet. Be the first one to express yourself"));
    }
}
