// Stand-in for the io.huannguyen.swipeablerv library, written for this project: only the members
// the app's views use.
package io.huannguyen.swipeablerv.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;

import io.huannguyen.swipeablerv.adapter.StandardSWAdapter;

/**
 * A RecyclerView whose rows can be swiped away in the given direction.
 */
public class SWRecyclerView extends RecyclerView {

    private ItemTouchHelper itemTouchHelper = null;

    public SWRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * direction is an ItemTouchHelper direction flag, e.g. ItemTouchHelper.RIGHT. Calling this
     * again replaces the earlier setup.
     */
    public void setupSwipeToDismiss(final StandardSWAdapter<?> adapter, int direction) {
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, direction) {
            @Override
            public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(ViewHolder viewHolder, int swipeDir) {
                adapter.onItemSwiped(viewHolder.getAdapterPosition());
            }
        });
        itemTouchHelper.attachToRecyclerView(this);
    }

    /**
     * Accepted for the callers' sake; this stand-in never offers undo.
     */
    public void setAllowUndo(boolean allowUndo) {
    }
}
