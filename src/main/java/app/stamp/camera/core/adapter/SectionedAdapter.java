/*
 * Flattens sections into one row list in which each section takes one header row followed by its
 * item rows. getItemCount, getItemViewType and onBindViewHolder each walk the sections from the
 * first to map a flat adapter position to a section and an offset. onCreateViewHolder picks the
 * header or item factory from the view type that walk returned. A subclass supplies the section
 * sizes, the holders and the binding.
 */
package app.stamp.camera.core.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over sections: each section is laid out as a header row followed by
 * its items. Subclasses give the sections and bind headers and items by section and position.
 */
public abstract class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void bindHeader(HeaderHolderBase holder, int section);

    public abstract void bindItem(ItemHolderBase holder, int section, int position);

    public abstract HeaderHolderBase createHeaderHolder(ViewGroup parent, int headerType);

    public abstract ItemHolderBase createItemHolder(ViewGroup itemParent, int itemType);

    /**
     * True when the adapter position holds a section header.
     */
    public boolean isHeader(int adapterPosition) {
        // Positions past the end throw here, as in getItemViewType.
        return getItemViewType(adapterPosition) == TYPE_HEADER;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // Sections of 3 and 0 items give 1+3 + 1+0 = 5 rows, because an empty section still
            // takes its header row.
            count += 1 + getItemCount(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(int adapterPosition) {
        for (int section = 0; section < getSectionCount(); section++) {
            if (adapterPosition == 0) {
                return TYPE_HEADER;
            }
            // Sections of 3 and 2 items: position 2 becomes 2-4 = -2, which is an item of section
            // 0. Position 4 becomes 0, so the next pass finds the header of section 1.
            adapterPosition -= 1 + getItemCount(section);
            if (adapterPosition < 0) {
                return TYPE_ITEM;
            }
        }
        // Reached only for positions at or beyond getItemCount().
        throw new IndexOutOfBoundsException("No row at this position");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The factories always receive 0 as the type, so a subclass cannot tell header or item
            // kinds apart here.
            return createHeaderHolder(parent, 0);
        }
        return createItemHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
        // Walks the sections: the header sits at offset 0 and the items follow it.
        for (int section = 0; section < getSectionCount(); section++) {
            if (adapterPosition == 0) {
                // The cast holds because onCreateViewHolder built a HeaderHolderBase for every
                // TYPE_HEADER row.
                bindHeader((HeaderHolderBase) holder, section);
                return;
            }
            // Offsets 1 to count are items. Subtracting the header row gives the 0-based item
            // index.
            if (adapterPosition <= getItemCount(section)) {
                bindItem((ItemHolderBase) holder, section, adapterPosition - 1);
                return;
            }
            adapterPosition -= 1 + getItemCount(section);
        }
    }

    public static class HeaderHolderBase extends RecyclerView.ViewHolder {
        public HeaderHolderBase(View itemView) {
            super(itemView);
        }
    }

    public static class ItemHolderBase extends RecyclerView.ViewHolder {
        public ItemHolderBase(View itemView) {
            super(itemView);
        }
    }
}
