/*
 * Receives the result of one row's downloadable-font request from FontPickerDialog's FontAdapter.
 * On success the font is set on that row's text and cached in adapter.typefaces at the row's
 * position, so later binds reuse it instead of requesting it again.
 */
package app.stamp.dialog;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

import app.stamp.dialog.FontPickerDialog.FontAdapter;
import app.stamp.dialog.FontPickerDialog.FontAdapter.FontViewHolder;

public class FontLoadCallback extends FontsContractCompat.FontRequestCallback {

    public final FontAdapter adapter;
    public final FontViewHolder holder;
    public final int position;

    public FontLoadCallback(FontAdapter adapter, FontViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onTypefaceRequestFailed(int reason) {
        // On failure the bundled OpenSans asset is used in its place and cached the same way.
        Typeface typeFace = Typeface.createFromAsset(adapter.context.getAssets(), "fonts/OpenSans-Regular.ttf");
        holder.nameView.setTypeface(typeFace);
        adapter.typefaces.set(position, typeFace);
    }

    @Override
    public void onTypefaceRetrieved(Typeface font) {
        holder.nameView.setTypeface(font);
        adapter.typefaces.set(position, font);
    }
}
