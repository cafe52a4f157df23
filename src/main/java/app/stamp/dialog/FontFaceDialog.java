/*
 * Presents the ratios in a RecyclerView inside an untitled dialog. FaceAdapter reads the dialog's
 * ratios and selectedRatio fields directly to draw each row and set its radio button.
 * FaceTouchListener passes row touches through a GestureDetector and calls the dialog back as a
 * ViewEventListener. A tap runs onItemClick, which dismisses the dialog before handing the tapped
 * index and ratio to the ItemUpdateListener; a long press reaches onItemLongClick, which does
 * nothing. Row indexes, adapter positions and list indexes are the same numbers throughout.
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

import com.otaliastudios.cameraview.size.AspectRatio;

import java.util.List;

import app.callback.ItemUpdateListener;
import app.callback.ViewEventListener;
import elmevan.apps.autostampcamera.R;

/**
 * Single-choice list of the given aspect ratios, each labelled by its toString(). Choosing one
 * closes the dialog and reports the index and the ratio.
 */
public class FontFaceDialog extends Dialog implements ViewEventListener {

    public Context context;
    public RecyclerView recyclerView;
    /**
     * Kept as passed and read by FaceAdapter on every bind; a row's adapter position is its index
     * in this list.
     */
    public List<AspectRatio> ratios;
    /**
     * May be null, in which case no row is shown checked.
     */
    public AspectRatio selectedRatio;
    public ItemUpdateListener listener;

    public FontFaceDialog(Context context, List<AspectRatio> ratios, AspectRatio selectedRatio,
        ItemUpdateListener listener) {

        super(context, R.style.DialogTheme);
        this.context = context;
        this.ratios = ratios;
        this.listener = listener;
        this.selectedRatio = selectedRatio;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window feature requests made before setContentView adds content, so
        // this call must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mimemex_single_choice_dialog_view);
        recyclerView = findViewById(R.id.rvDialog);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new FaceAdapter(context));
        // The listener gets this dialog as its ViewEventListener, so taps come back into
        // onItemClick and onItemLongClick below.
        FaceTouchListener touchListener = new FaceTouchListener(context, recyclerView, this);
        recyclerView.addOnItemTouchListener(touchListener);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The dialog is dismissed first, so the listener runs after the dialog has started
        // closing; position indexes ratios in the order the adapter showed them.
        dismiss();
        listener.onItemUpdated(position, ratios.get(position));
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // long click events
    }

    /**
     * An inner, non-static class, so it can read the dialog's ratios and selectedRatio without its
     * own copies.
     */
    public class FaceAdapter extends RecyclerView.Adapter<FaceAdapter.FaceViewHolder> {

        public Context context;

        public FaceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public FaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FaceViewHolder(LayoutInflater.from(context).inflate(
                R.layout.mimemex_single_choice_dialog_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FaceViewHolder holder, int position) {
            holder.nameView.setText(ratios.get(position).toString());
            // Matching uses equals(), and a null selectedRatio leaves every row unchecked. Both
            // states are set because holders are recycled.
            if (selectedRatio != null && selectedRatio.equals(ratios.get(position))) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            return ratios.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class FaceViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public RadioButton radioButton;

            public FaceViewHolder(View convertView) {
                super(convertView);
                nameView = convertView.findViewById(R.id.txtName);
                radioButton = convertView.findViewById(R.id.radioButton);
            }
        }
    }

    /**
     * Static, so it holds no reference to the dialog beyond the listener and RecyclerView it is
     * handed.
     */
    public static class FaceTouchListener implements RecyclerView.OnItemTouchListener {

        public GestureDetector detector;
        public ViewEventListener listener;

        public FaceTouchListener(Context context, final RecyclerView recyclerView,
            ViewEventListener listener) {

            this.listener = listener;
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true here makes detector.onTouchEvent report true for the up event
                // that ends a single tap, which is the signal onInterceptTouchEvent uses to fire a
                // click.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                // The row is looked up from the pressed point; a press outside any row reports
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
            // Looks up the row under this event; events outside any row are dropped.
            View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            // The checks short-circuit, so the detector only sees events that land on a row.
            if (child != null && listener != null && detector.onTouchEvent(motionEvent)) {
                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            }
            // Returning false never claims the gesture, so the RecyclerView keeps scrolling
            // normally and onTouchEvent below is never called for this listener.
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
