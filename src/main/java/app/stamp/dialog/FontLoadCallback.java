package app.stamp.dialog;

import android.graphics.Typeface;

import app.stamp.dialog.FontPickerDialog.FontAdapter;
import app.stamp.dialog.FontPickerDialog.FontAdapter.FontViewHolder;

/**
 * Delivers the result of one font picker row's font request to that row's view and to the
 * adapter's typefaces list.
 */
public class FontLoadCallback extends c.i.g.f_2.d_2 {

    public final FontAdapter adapter;
    public final FontViewHolder holder;
    public final int position;

    public FontLoadCallback(FontAdapter adapter, FontViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void a(int reason) {
        Typeface typeFace = Typeface.createFromAsset(adapter.context.getAssets(), "fonts/OpenSans-Regular.ttf");
        holder.nameView.setTypeface(typeFace);
        adapter.typefaces.add(position, typeFace);
    }

    @Override
    public void b(Typeface font) {
        holder.nameView.setTypeface(font);
        adapter.typefaces.add(position, font);
    }
}
