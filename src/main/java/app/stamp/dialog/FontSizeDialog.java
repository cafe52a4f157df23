/*
 * Offers text sizes 8 to 24 as a single-choice list in an untitled dialog. SizeAdapter reads the
 * dialog's sizes and selectedSize to label the rows and check the current one. SizeTouchListener
 * turns taps on rows into onItemClick, which dismisses the dialog and hands the index and size to
 * the ValueChangeListener. FontPickerDialog reuses the same touch listener.
 */
package app.stamp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.callback.ValueChangeListener;
import app.callback.ViewEventListener;
import elmevan.apps.autostampcamera.R;

public class FontSizeDialog extends Dialog implements ViewEventListener {

    public Context context;
    public RecyclerView recyclerView;
    /**
     * Holds 17 entries, each size equal to its index plus 8; e.g. position 4 is 12.
     */
    public List<Integer> sizes = new ArrayList<>();
    /**
     * A value outside 8 to 24 leaves every row unchecked.
     */
    public int selectedSize;
    public ValueChangeListener listener;

    public FontSizeDialog(Context context, ValueChangeListener listener,
        int selectedSize) {

        super(context, R.style.DialogTheme);
        this.context = context;
        this.listener = listener;
        this.selectedSize = selectedSize;
        // Both bounds are inclusive.
        for (int i = 8; i <= 24; i++) {
            sizes.add(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mimemex_single_choice_dialog_view);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.select_font_size);
        recyclerView = findViewById(R.id.rvDialog);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new SizeAdapter(context));
        // Clicks come back through this dialog's onItemClick.
        SizeTouchListener touchListener = new SizeTouchListener(context, recyclerView, this);
        recyclerView.addOnItemTouchListener(touchListener);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Example: tapping the first row reports position 0 and value 8.
        dismiss();
        listener.onValueChanged(position, sizes.get(position));
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // long click events
    }


    public class SizeAdapter extends RecyclerView.Adapter<SizeAdapter.SizeViewHolder> {

        public Context context;

        public SizeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SizeViewHolder(LayoutInflater.from(context).inflate(
                R.layout.mimemex_single_choice_dialog_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SizeViewHolder holder, int position) {
            holder.nameView.setText(String.valueOf(sizes.get(position)));
            // sizes.get returns an Integer that is unboxed for comparison with the int, so values
            // are compared; both checked states get set because holders are recycled.
            holder.radioButton.setChecked(selectedSize == sizes.get(position));
        }

        @Override
        public int getItemCount() {
            return sizes.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class SizeViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public RadioButton radioButton;

            public SizeViewHolder(View convertView) {
                super(convertView);
                nameView = convertView.findViewById(R.id.txtName);
                radioButton = convertView.findViewById(R.id.radioButton);
            }
        }
    }

    /**
     * Static and public so other dialogs can attach it; it needs only the RecyclerView and a
     * ViewEventListener.
     */
    public static class SizeTouchListener implements RecyclerView.OnItemTouchListener {

        public GestureDetector detector;
        public ViewEventListener listener;

        public SizeTouchListener(Context context, final RecyclerView recyclerView,
            ViewEventListener listener) {

            this.listener = listener;
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true lets detector.onTouchEvent report the up event of a tap, which
                // fires the click below.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                // The row under the pressed point gets the long click; presses off a row report
                // nothing.
                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            // Because of short-circuit order, only events over a row reach the detector.
            if (child != null && listener != null && detector.onTouchEvent(motionEvent)) {
                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            }
            // Never intercepts, so scrolling stays with the RecyclerView and onTouchEvent here is
            // not called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // nothing to do for this
        }
    }
}
