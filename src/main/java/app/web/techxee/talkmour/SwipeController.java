package app.web.techxee.talkmour;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a row be dragged to the right. Released past a quarter of its width, it calls
 * onRightClicked with the row's position; either way the row springs back and is never removed.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    private static final float TRIGGER_FRACTION = 0.25f;
    private static final float MAX_FRACTION = 0.4f;

    private final SwipeControllerActions actions;
    private RecyclerView.ViewHolder armed;

    public SwipeController(SwipeControllerActions actions) {
        this.actions = actions;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Never reached: the thresholds below keep ItemTouchHelper from completing a swipe.
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float width = viewHolder.itemView.getWidth();
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (isCurrentlyActive) {
                // Still under the finger: arm the action past the threshold, disarm below it.
                armed = dX >= width * TRIGGER_FRACTION ? viewHolder : null;
            } else if (armed == viewHolder) {
                // The first frame after release: the row starts springing back.
                armed = null;
                int position = viewHolder.getAbsoluteAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    actions.onRightClicked(position);
                }
            }
            dX = Math.min(dX, width * MAX_FRACTION);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
