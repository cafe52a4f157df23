/*
 * Callback reporting that the item at a position has changed.
 */
package app.callback;

public interface ItemUpdateListener {
    void onItemUpdated(int pos, Object item);
}
