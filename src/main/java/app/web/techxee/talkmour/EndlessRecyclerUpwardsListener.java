package app.web.techxee.talkmour;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The upward twin of EndlessRecyclerOnScrollListener: calls onLoadMore once the user scrolls up
 * to within VISIBLE_THRESHOLD rows of the top, then waits until the item count has grown (older
 * rows were inserted) before it can call again. Pages count from 1, so the first call gets 2.
 */
public abstract class EndlessRecyclerUpwardsListener extends RecyclerView.OnScrollListener {

    public static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int previousTotal = 0;
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessRecyclerUpwardsListener(LinearLayoutManager layoutManager) {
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
        int first = layoutManager.findFirstVisibleItemPosition();
        if (!loading && dy < 0 && first != RecyclerView.NO_POSITION && first <= VISIBLE_THRESHOLD) {
            loading = true;
            previousTotal = total;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    public abstract void onLoadMore(int page);
}
