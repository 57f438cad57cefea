package app.web.techxee.talkmour;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the user scrolls down to within VISIBLE_THRESHOLD rows of the end of the
 * list. After a call it waits until the item count has grown before it can call again, so each
 * page is asked for once. The page counter starts at 1 (the first page, loaded by the screen
 * itself), so the first call gets 2. A list that shrinks (a reload) starts the count over.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    public static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int previousTotal = 0;
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int total = layoutManager.getItemCount();
        if (total < previousTotal) {
            currentPage = 1;
            previousTotal = total;
            loading = false;
        } else if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && nearEdge(layoutManager, dy, total)) {
            loading = true;
            previousTotal = total;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    /** Only a real scroll toward the end asks for more, not the layout pass (dy == 0). */
    boolean nearEdge(LinearLayoutManager layoutManager, int dy, int total) {
        return dy > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total - 1;
    }

    public abstract void onLoadMore(int current_page);
}
