/*
 * Draws a TextView's text turned a quarter turn. onMeasure measures with the width and height
 * constraints swapped, then swaps the measured result. onDraw rotates the canvas and draws the
 * text layout in that turned frame.
 */
package elmevan.apps.autostampcamera.photostamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A vertical stamp: text turned -90 degrees, so it reads from the bottom up. Its measured width is
 * the text's height and its measured height the text's length, as the stamps' placement expects.
 */
public class VerticalTextView extends AppCompatTextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Swapping the specs lets the text lay out along the available height. For example, text
        // measured 200 by 40 gives a view 40 wide and 200 high.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw skips TextView's own drawing, so the paint's color must be set here from the
        // current text color.
        getPaint().setColor(getCurrentTextColor());
        // For a view 40 wide and 200 high the pivot is (100, 100). The text's corner (0, 0) lands
        // at (0, 200), and its corner (200, 40) lands at (40, 0).
        canvas.save();
        // Turned about this point, the text's box lands on the view's box.
        canvas.rotate(-90, getHeight() / 2.0F, getHeight() / 2.0F);
        // Shifts by the padding, so the layout starts inside it as TextView's own drawing does.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
