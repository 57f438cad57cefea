package app.web.techxee.talkmour;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The upward twin of EndlessRecyclerOnScrollListener: calls onLoadMore once the user scrolls up
 * to within VISIBLE_THRESHOLD rows of the top, then waits until the item count has grown (older
 * rows were inserted) before it can call again. Pages count from 1, so the first call gets 2.
 */
public abstract class EndlessRecyclerUpwardsListener extends EndlessRecyclerOnScrollListener {

    public EndlessRecyclerUpwardsListener(LinearLayoutManager layoutManager) {
        super(layoutManager);
    }

    @Override
    boolean nearEdge(LinearLayoutManager layoutManager, int dy, int total) {
        int first = layoutManager.findFirstVisibleItemPosition();
        return dy < 0 && first != RecyclerView.NO_POSITION && first <= VISIBLE_THRESHOLD;
    }
}
