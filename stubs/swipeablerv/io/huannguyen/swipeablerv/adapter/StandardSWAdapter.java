// Stand-in for the io.huannguyen.swipeablerv library, written for this project: only the members
// the app's views use.
package io.huannguyen.swipeablerv.adapter;

import android.support.v7.widget.RecyclerView;

import io.huannguyen.swipeablerv.SWItemRemovalListener;

import java.util.List;

/**
 * An adapter over a list that the caller keeps; a swipe removes the row from that list.
 * Subclasses create and bind the rows.
 */
public abstract class StandardSWAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> mItems;
    private SWItemRemovalListener<T> itemRemovalListener = null;

    public StandardSWAdapter(List<T> items) {
        mItems = items;
    }

    public void setItemRemovalListener(SWItemRemovalListener<T> listener) {
        itemRemovalListener = listener;
    }

    /**
     * Called by SWRecyclerView when the row at position has been swiped away. No undo is offered,
     * so the removal is reported as temporary and then at once as permanent.
     */
    public void onItemSwiped(int position) {
        if (mItems == null || position < 0 || position >= mItems.size()) return;
        T item = mItems.remove(position);
        notifyItemRemoved(position);
        if (itemRemovalListener != null) {
            itemRemovalListener.onItemTemporarilyRemoved(item, position);
            itemRemovalListener.onItemPermanentlyRemoved(item);
        }
    }
}
