/*
 * Lets the user pick downloadable fonts and stores the choice in the "SelectedFonts" string set of
 * the "CameraPrefs" preferences. onCreate builds one FontItem per name in the downloadable_fonts
 * array, marked enabled when the stored set holds it, and starts a background handler thread. The
 * adapter shows each font as a check box. Ticking or clearing one updates the item and rewrites
 * the stored set through setFontSelected. Each font still without a typeface is asked for through
 * StampUtils.requestFont, whose callback stores the typeface and rebinds the row.
 */
package elmevan.apps.autostampcamera.photostamp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.provider.FontsContractCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.model.FontItem;
import app.stamp.util.StampUtils;
import elmevan.apps.autostampcamera.R;

/**
 * Lists the downloadable fonts, each previewed in its own typeface. A checked font is kept in the
 * SelectedFonts set, which FontPickerDialog lists after the built-in fonts.
 */
public class MimeMex_AddFontFormat extends AppCompatActivity {

    /**
     * Rows in the order of the downloadable_fonts array; the adapter and the font callback both
     * index this list.
     */
    public List<FontItem> fonts = new ArrayList<>();
    /**
     * Handler on the "fonts" thread started in onCreate, handed to every StampUtils.requestFont
     * call.
     */
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mimemex_activity_add_font_format);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_fonts);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Read only once. When nothing is stored the set is empty, so every font starts unchecked
        // on first use. Names must match exactly, so a stored name that is not in the array is
        // never shown but stays in the set.
        Set<String> selected = getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
            .getStringSet("SelectedFonts", new ArraySet<String>(0));
        for (String name : getResources().getStringArray(R.array.downloadable_fonts)) {
            FontItem item = new FontItem();
            item.name = name;
            item.enabled = selected.contains(name);
            fonts.add(item);
        }
        // Started before the adapter is set, so handler already exists when the first rows bind.
        HandlerThread handlerThread = new HandlerThread("fonts");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        RecyclerView recyclerView = findViewById(R.id.rvFonts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FontItemAdapter());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Adds the font's name to the SelectedFonts set, or removes it.
     */
    public void setFontSelected(String name, boolean selected) {
        SharedPreferences prefs = getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        // The set returned by the preferences must not be changed in place.
        Set<String> names = new ArraySet<>(prefs.getStringSet("SelectedFonts", new ArraySet<String>(0)));
        // Set semantics make repeats harmless: adding a name already present, or removing one that
        // is absent, leaves the set unchanged.
        if (selected) {
            names.add(name);
        } else {
            names.remove(name);
        }
        // apply writes to disk in the background, but later reads through these preferences see
        // the new set at once.
        prefs.edit().putStringSet("SelectedFonts", names).apply();
    }

    /**
     * One check box per font, labelled with the font's name in that font once it has loaded.
     */
    public class FontItemAdapter extends RecyclerView.Adapter<FontItemAdapter.FontItemHolder> {

        @Override
        public FontItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The text size of 20 is in scaled pixels, the unit setTextSize(float) uses.
            CheckBox checkBox = new CheckBox(MimeMex_AddFontFormat.this);
            checkBox.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            checkBox.setTextSize(20);
            return new FontItemHolder(checkBox);
        }

        @Override
        public void onBindViewHolder(final FontItemHolder holder, int position) {
            // item is final, so the listener and callback below update this font even after the
            // holder is rebound to another row.
            final FontItem item = fonts.get(position);
            // The listener is cleared first, so setting the recycled box's state saves nothing.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setText(item.name);
            holder.checkBox.setChecked(item.enabled);
            holder.checkBox.setTypeface(item.typeface);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Also kept on the item, so a row that scrolls off and is rebound shows the
                    // choice without rereading preferences.
                    item.enabled = isChecked;
                    setFontSelected(item.name, isChecked);
                }
            });
            // A row whose font has not arrived asks again on every bind, so scrolling back and
            // forth can send several requests for one font.
            if (item.typeface == null) {
                // Without a font provider the request fails and the row keeps the default font.
                StampUtils.requestFont(MimeMex_AddFontFormat.this, item.name, new FontsContractCompat.FontRequestCallback() {
                    @Override
                    public void onTypefaceRetrieved(Typeface typeface) {
                        item.typeface = typeface;
                        // The row is looked up again rather than taken from the holder, which may
                        // by then show another font. Rebinding sets the typeface from item.
                        notifyItemChanged(fonts.indexOf(item));
                    }
                }, handler);
            }
        }

        @Override
        public int getItemCount() {
            return fonts.size();
        }

        public class FontItemHolder extends RecyclerView.ViewHolder {

            public CheckBox checkBox;

            public FontItemHolder(CheckBox checkBox) {
                super(checkBox);
                this.checkBox = checkBox;
            }
        }
    }
}
