/*
 * Reserves room for a divider above each RecyclerView row except the first and paints the drawable
 * into that room. getItemOffsets sets the gap, and onDraw fills the same band for each attached
 * child. Both use dividerHeight, so the space and the drawn line always match.
 */
package app.web.techxee.talkmour;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable between rows (above every row but the first), as tall as its intrinsic
 * height (1 pixel when it has none).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    private int dividerHeight() {
        return Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Rows with no adapter position get NO_POSITION (-1), so they get no gap, the same as row
        // 0.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = dividerHeight();
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = dividerHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) <= 0) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line's bottom edge is the child's top minus its top margin, moved by
            // translationY so the line follows rows while they animate. For example, top 200,
            // margin 0 and height 2 give bounds from 198 to 200.
            int bottom = child.getTop() - params.topMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, bottom - height, right, bottom);
            divider.draw(c);
        }
    }
}
