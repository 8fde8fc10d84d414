// Stand-in for the io.huannguyen.swipeablerv library, written for this project: only the members
// the app's views use.
package io.huannguyen.swipeablerv;

/**
 * Hears about rows removed by a swipe.
 */
public interface SWItemRemovalListener<T> {
    void onItemTemporarilyRemoved(T item, int position);

    void onItemPermanentlyRemoved(T item);

    void onItemAddedBack(T item, int position);
}
