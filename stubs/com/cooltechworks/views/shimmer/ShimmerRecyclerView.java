// Stand-in for ShimmerRecyclerView (the library is not served to this build). showShimmerAdapter()
// puts a few grey placeholder rows in place of the list, and hideShimmerAdapter() brings back the
// adapter that the app set (an adapter set meanwhile is kept for then).
package com.cooltechworks.views.shimmer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ShimmerRecyclerView extends RecyclerView {
    private static final int PLACEHOLDER_ROWS = 5;
    private Adapter mActualAdapter;
    private boolean mShimmering;

    public ShimmerRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        mActualAdapter = adapter;
        if (!mShimmering) {
            super.setAdapter(adapter);
        }
    }

    public void showShimmerAdapter() {
        if (!mShimmering) {
            mShimmering = true;
            super.setAdapter(new PlaceholderAdapter());
        }
    }

    public void hideShimmerAdapter() {
        if (mShimmering) {
            mShimmering = false;
            super.setAdapter(mActualAdapter);
        }
    }

    private static class PlaceholderAdapter extends Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            float dp = parent.getResources().getDisplayMetrics().density;
            // Each placeholder is a still grey block with rounded corners and no animation, unlike
            // the library's placeholder rows, which run a moving shimmer across them.
            GradientDrawable block = new GradientDrawable();
            block.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
            block.setCornerRadius(4 * dp);
            View row = new View(parent.getContext());
            row.setBackground(new InsetDrawable(block, Math.round(12 * dp)));
            row.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(88 * dp)));
            return new ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return PLACEHOLDER_ROWS;
        }
    }
}
