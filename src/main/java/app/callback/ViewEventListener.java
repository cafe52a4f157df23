/*
 * Callback for click and long-click on a view at a position.
 */
package app.callback;

import android.view.View;

public interface ViewEventListener {
    void onItemClick(View view, int pos);
    void onItemLongClick(View view, int pos);
}
