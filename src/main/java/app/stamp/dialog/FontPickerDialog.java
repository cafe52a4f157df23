/*
 * Lets the user pick the typeface for stamp text, shown as previewText rendered in each font. The
 * list holds ten bundled asset fonts, then the names saved under SelectedFonts in the CameraPrefs
 * preferences, then a get-more entry that is always last. FontAdapter loads asset fonts
 * synchronously and downloadable ones through StampUtils.requestFont, on one background handler
 * thread that it starts on demand, and caches each result by position; onStop quits that thread. A
 * tap dismisses the dialog and then either opens MimeMex_AddFontFormat for the get-more entry or
 * reports the index and name to the ItemUpdateListener.
 */
package app.stamp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.core.provider.FontsContractCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.callback.ItemUpdateListener;
import app.callback.ViewEventListener;
import app.stamp.util.StampUtils;
import elmevan.apps.autostampcamera.R;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_AddFontFormat;

public class FontPickerDialog extends Dialog implements ViewEventListener {

    public Context context;
    public RecyclerView recyclerView;
    public String previewText;
    public String currentFont;
    /**
     * Order fixes positions: FontAdapter builds its typefaces list with one slot per name, so this
     * list must not change after the adapter is created.
     */
    public List<String> fontNames = new ArrayList<>();
    public ItemUpdateListener listener;

    public FontPickerDialog(Context context, String previewText, String currentFont,
        ItemUpdateListener listener) {

        super(context, R.style.DialogTheme);
        this.context = context;
        this.previewText = previewText;
        this.currentFont = currentFont;
        this.listener = listener;
        fontNames.add("OpenSans-Regular.ttf");
        fontNames.add("IndieFlower.ttf");
        fontNames.add("JosefinSlab-Regular.ttf");
        fontNames.add("Oswald-Medium.ttf");
        fontNames.add("Pacifico-Regular.ttf");
        fontNames.add("Roboto-Medium.ttf");
        fontNames.add("Rye-Regular.ttf");
        fontNames.add("Satisfy-Regular.ttf");
        fontNames.add("StalinistOne-Regular.ttf");
        fontNames.add("DancingScript-Regular.ttf");
        // The saved names come from a Set, so they appear in its iteration order rather than the
        // order they were saved; a missing key adds nothing.
        fontNames.addAll(context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
            .getStringSet("SelectedFonts", new ArraySet<String>(0)));
        // The get-more label is matched by case-insensitive text, both when binding and on click,
        // not by its position.
        fontNames.add(context.getString(R.string.get_more));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mimemex_single_choice_dialog_view);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.select_font_format);
        recyclerView = findViewById(R.id.rvDialog);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new FontAdapter(context));
        FontSizeDialog.SizeTouchListener touchListener = new FontSizeDialog.SizeTouchListener(context, recyclerView, this);
        // Taps are detected by SizeTouchListener and arrive through onItemClick.
        recyclerView.addOnItemTouchListener(touchListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter's fonts thread ends with the dialog; a new one starts if it shows again.
        FontAdapter adapter = (FontAdapter) recyclerView.getAdapter();
        // quitSafely still lets messages already due on the fonts thread run before its looper
        // stops.
        if (adapter.handler != null) {
            adapter.handler.getLooper().quitSafely();
            adapter.handler = null;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        dismiss();
        if (context.getString(R.string.get_more).equalsIgnoreCase(fontNames.get(position))) {
            context.startActivity(new Intent(context, MimeMex_AddFontFormat.class));
        } else {
            listener.onItemUpdated(position, fontNames.get(position));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // long click events
    }

    public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

        public Context context;
        /**
         * Parallel to fontNames. null means not loaded yet, which includes a download still in
         * flight, so rebinding such a row issues another request.
         */
        public List<Typeface> typefaces;
        public Handler handler = null;

        public FontAdapter(Context context) {
            this.context = context;
            typefaces = new ArrayList<>();
            // Pre-filled with nulls so that set(position, ...) works for every row.
            for (int i = 0; i < fontNames.size(); i++) {
                typefaces.add(null);
            }
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(context).inflate(
                R.layout.mimemex_single_choice_dialog_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, int position) {
            String fontName = fontNames.get(position);
            // Every visual property is set in both branches because holders are recycled between
            // the get-more row and font rows.
            if (context.getString(R.string.get_more).equalsIgnoreCase(fontName)) {
                holder.radioButton.setVisibility(View.GONE);
                holder.nameView.setText(context.getString(R.string.get_more));
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                // null puts the view back on the default typeface.
                holder.nameView.setTypeface(null);
            } else {
                holder.radioButton.setVisibility(View.VISIBLE);
                holder.nameView.setText(previewText);
                holder.nameView.setTextColor(Color.parseColor("#808080"));
                Typeface typeface = typefaces.get(position);
                if (typeface == null) {
                    // Names without the .ttf suffix are treated as downloadable fonts;
                    // FontLoadCallback fills the slot and the row when the provider answers.
                    if (!fontName.endsWith(".ttf")) {
                        FontsContractCompat.FontRequestCallback fontCallback = new FontLoadCallback(this, holder, position);
                        // One thread is started for the first downloadable row and shared by later
                        // requests until onStop clears handler.
                        if (handler == null) {
                            HandlerThread handlerThread = new HandlerThread("fonts");
                            handlerThread.start();
                            handler = new Handler(handlerThread.getLooper());
                        }
                        StampUtils.requestFont(context, fontName, fontCallback, handler);
                    } else {
                        // Asset fonts load from fonts/ plus the file name, e.g.
                        // fonts/Rye-Regular.ttf, and are cached so later binds skip the load.
                        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                        typefaces.set(position, typeface);
                        holder.nameView.setTypeface(typeface);
                    }
                } else {
                    holder.nameView.setTypeface(typeface);
                }
                // An exact, case-sensitive match against the stored name; currentFont must not be
                // null.
                boolean isPresent = currentFont.equals(fontName);
                if (isPresent) {
                    holder.radioButton.setChecked(true);
                } else {
                    holder.radioButton.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return fontNames.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class FontViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public RadioButton radioButton;

            public FontViewHolder(View convertView) {
                super(convertView);
                nameView = convertView.findViewById(R.id.txtName);
                radioButton = convertView.findViewById(R.id.radioButton);
            }
        }
    }
}
