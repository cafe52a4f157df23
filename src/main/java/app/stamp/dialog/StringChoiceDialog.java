/*
 * Shows a list of strings in a titleless dialog and reports the one tapped. onCreate builds a
 * RecyclerView whose StringAdapter reads the items list, and gives a FontSizeDialog touch listener
 * this dialog as its ViewEventListener. onItemClick then dismisses the dialog and passes the
 * position and its string to the ItemUpdateListener given at construction.
 */
package app.stamp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.callback.ItemUpdateListener;
import app.callback.ViewEventListener;
import elmevan.apps.autostampcamera.R;

/**
 * Single-choice list of strings. Choosing one closes the dialog and reports the index and the
 * string.
 */
public class StringChoiceDialog extends Dialog implements ViewEventListener {

    public Context context;
    public RecyclerView recyclerView;
    /**
     * The caller's list itself, read by both the adapter and onItemClick, so a reported position
     * indexes the same list the rows were drawn from.
     */
    public List<String> items;
    public ItemUpdateListener listener;

    public StringChoiceDialog(Context context, List<String> items, ItemUpdateListener listener) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mimemex_single_choice_dialog_view);
        recyclerView = findViewById(R.id.rvDialog);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new StringAdapter());
        recyclerView.addOnItemTouchListener(new FontSizeDialog.SizeTouchListener(context, recyclerView, this));
    }

    @Override
    public void onItemClick(View view, int position) {
        // The dialog is closed before the listener is told, so the listener always runs with it
        // already dismissed. A position outside items throws IndexOutOfBoundsException before the
        // listener is reached.
        dismiss();
        listener.onItemUpdated(position, items.get(position));
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // long click events
    }

    public class StringAdapter extends RecyclerView.Adapter<StringAdapter.StringViewHolder> {

        @Override
        public StringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the parent only supplies layout params, and
            // RecyclerView attaches the row itself.
            return new StringViewHolder(LayoutInflater.from(context).inflate(
                R.layout.mimemex_single_choice_dialog_item, parent, false));
        }

        @Override
        public void onBindViewHolder(StringViewHolder holder, int position) {
            holder.nameView.setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class StringViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;

            public StringViewHolder(View convertView) {
                super(convertView);
                nameView = convertView.findViewById(R.id.txtName);
            }
        }
    }
}
