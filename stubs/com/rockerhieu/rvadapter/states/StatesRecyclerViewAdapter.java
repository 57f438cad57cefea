// Stand-in for rvadapter-states' StatesRecyclerViewAdapter (the library is not served to this
// build). It wraps an adapter: in STATE_NORMAL it shows the wrapped rows and passes on the wrapped
// adapter's change notifications; in the other states it shows one row, the loading, empty or
// error view.
package com.rockerhieu.rvadapter.states;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class StatesRecyclerViewAdapter extends RecyclerView.Adapter {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;
    /** State rows have view type TYPE_BASE + state; the wrapped adapter's types pass unchanged. */
    private static final int TYPE_BASE = Integer.MIN_VALUE;

    private final RecyclerView.Adapter mWrapped;
    private final View[] mStateViews;
    private int mState = STATE_NORMAL;

    public StatesRecyclerViewAdapter(@NonNull RecyclerView.Adapter wrapped, @Nullable View loadingView,
            @Nullable View emptyView, @Nullable View errorView) {
        mWrapped = wrapped;
        mStateViews = new View[] {null, loadingView, emptyView, errorView};
        setHasStableIds(wrapped.hasStableIds());
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mState == STATE_NORMAL) notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count, @Nullable Object payload) {
                if (mState == STATE_NORMAL) notifyItemRangeChanged(start, count, payload);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                if (mState == STATE_NORMAL) notifyItemRangeInserted(start, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                if (mState == STATE_NORMAL) notifyItemRangeRemoved(start, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                if (mState == STATE_NORMAL) notifyItemMoved(from, to);
            }
        });
    }

    public void setState(int state) {
        if (state < STATE_NORMAL || state > STATE_ERROR) {
            throw new IllegalArgumentException("Unknown state " + state);
        }
        if (state != mState) {
            mState = state;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mState == STATE_NORMAL ? mWrapped.getItemCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return mState == STATE_NORMAL ? mWrapped.getItemViewType(position) : TYPE_BASE + mState;
    }

    @Override
    public long getItemId(int position) {
        return mState == STATE_NORMAL ? mWrapped.getItemId(position) : Long.MIN_VALUE + mState;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType > TYPE_BASE && viewType <= TYPE_BASE + STATE_ERROR) {
            View view = mStateViews[viewType - TYPE_BASE];
            if (view == null) {
                view = new View(parent.getContext());
            } else if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return new RecyclerView.ViewHolder(view) { };
        }
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (mState == STATE_NORMAL) {
            mWrapped.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        if (mState == STATE_NORMAL) {
            mWrapped.onBindViewHolder(holder, position, payloads);
        }
    }
}
