/*
 * Gives each section header of a SectionedAdapter the full width of the grid. The span lookup asks
 * the adapter last passed to onAdapterChanged whether a position is a header. It returns the span
 * count for headers and 1 for every other position.
 */
package elmevan.apps.autostampcamera.photostamp.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stamp.camera.core.adapter.SectionedAdapter;

/**
 * A grid of spanCount columns over a SectionedAdapter, where each section header takes a whole
 * row.
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    public RecyclerView.Adapter adapter;

    public StickyHeaderGridLayoutManager(int spanCount) {
        // GridLayoutManager does not use the context it is given.
        super(null, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With spanCount 3, a header takes all 3 cells and each item takes 1. With any
                // other adapter, or none, every position gets 1.
                if (adapter instanceof SectionedAdapter && ((SectionedAdapter) adapter).isHeader(position)) {
                    return getSpanCount();
                }
                return 1;
            }
        });
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // Kept so the lookup always reads the current adapter; it becomes null once the adapter is
        // removed.
        adapter = newAdapter;
    }
}
