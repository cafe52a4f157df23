/*
 * Robolectric tests for the font picker dialog, the add-fonts screen and the string-choice dialog,
 * all hosted by the add-fonts activity built in setUp. Fonts are told apart by the width of a
 * sample string at 40 px, and by bitmaps drawn with each font. The picker's callback appends every
 * chosen item to reported. Fonts ticked on the add-fonts screen are stored as the SelectedFonts
 * string set in CameraPrefs. The picker lists them after its ten built-in asset fonts, followed by
 * a get-more row. Downloadable font requests run on threads whose names start with fonts, counted
 * with CameraScreenTest.threads.
 */
package elmevan.apps.autostampcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.stamp.dialog.FontPickerDialog;
import app.stamp.dialog.StringChoiceDialog;
import app.stamp.util.StampUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_AddFontFormat;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontsTest {

    /**
     * Mixed capitals, digits, a colon and a descender make both the width and the pixels differ
     * from one font to another.
     */
    private static final String SAMPLE = "Stamp 12:34 Wq";

    private Activity activity;
    private final List<Object> reported = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() brings the activity to resumed, so dialogs can be shown over it.
        activity = Robolectric.buildActivity(MimeMex_AddFontFormat.class).setup().get();
    }

    /**
     * Width at a fixed 40 px size identifies a typeface; callers compare with a 0.01 tolerance.
     */
    private static float width(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTextSize(40);
        paint.setTypeface(typeface);
        return paint.measureText(SAMPLE);
    }

    private static Bitmap render(Typeface typeface) {
        // Baseline 45 in a 60 px tall bitmap leaves 15 px below it for descenders.
        Bitmap bitmap = Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setTextSize(40);
        paint.setTypeface(typeface);
        new Canvas(bitmap).drawText(SAMPLE, 0, 45, paint);
        return bitmap;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the row at the given position as a finger would: down, then up. */
    private static void tap(RecyclerView rv, int position) {
        // findViewByPosition gives null for rows not laid out, so callers scroll far rows into
        // view first.
        View row = rv.getLayoutManager().findViewByPosition(position);
        // getX and getY are relative to the RecyclerView, the coordinate space its touch events
        // use.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A 50 ms gap between down and up is well under the long-press timeout, so this counts as
        // a tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click runs in a task posted on the up event, so idling is needed before checking its
        // effect.
        idle();
    }

    private FontPickerDialog showPicker() {
        // Starts with OpenSans-Regular.ttf as the current font; each choice is added to reported.
        FontPickerDialog dialog = new FontPickerDialog(activity, SAMPLE, "OpenSans-Regular.ttf",
            (pos, item) -> reported.add(item));
        dialog.show();
        idle();
        return dialog;
    }

    private Set<String> selectedFonts() {
        // An empty set stands for no fonts ever ticked.
        return activity.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
            .getStringSet("SelectedFonts", Collections.emptySet());
    }

    @Test
    public void builtInFontsAreRealFilesAndThePickerReportsTheChoice() {
        FontPickerDialog dialog = showPicker();
        List<Bitmap> drawn = new ArrayList<>();
        drawn.add(render(Typeface.DEFAULT));
        // The first ten names are the built-in fonts, loaded here straight from assets.
        for (String name : dialog.fontNames.subList(0, 10)) {
            assertTrue(name.endsWith(".ttf"));
            Bitmap bitmap = render(Typeface.createFromAsset(activity.getAssets(), "fonts/" + name));
            // each file draws the sample unlike the default font and unlike the others
            for (Bitmap other : drawn) {
                // sameAs compares pixels, so each file must draw differently from the default font
                // and from every earlier one.
                assertFalse(name, bitmap.sameAs(other));
            }
            drawn.add(bitmap);
        }

        RecyclerView rv = dialog.findViewById(R.id.rvDialog);
        // Row 3 is Oswald-Medium.ttf; the tap must report it and close the dialog.
        tap(rv, 3);
        assertEquals(Collections.singletonList("Oswald-Medium.ttf"), reported);
        assertFalse(dialog.isShowing());
        // the row previewed the sample in its own font
        assertEquals(width(Typeface.createFromAsset(activity.getAssets(), "fonts/Oswald-Medium.ttf")),
            width(((TextView) rv.getLayoutManager().findViewByPosition(3).findViewById(R.id.txtName)).getTypeface()), 0.01f);
    }

    @Test
    public void addFontsScreenChecksAndUnchecksSelectedFonts() {
        RecyclerView rv = activity.findViewById(R.id.rvFonts);
        String[] names = activity.getResources().getStringArray(R.array.downloadable_fonts);
        assertEquals(names.length, rv.getAdapter().getItemCount());
        // Each row of this list is itself the CheckBox, labelled with the font's name.
        CheckBox first = (CheckBox) rv.getLayoutManager().findViewByPosition(0);
        assertEquals(names[0], first.getText().toString());

        // Ticking stores the name in SelectedFonts at once, and a new picker then lists it in
        // position 10.
        first.performClick();
        assertEquals(Collections.singleton(names[0]), selectedFonts());
        List<String> listed = showPicker().fontNames;
        assertEquals(Arrays.asList(names[0], activity.getString(R.string.get_more)),
            listed.subList(10, listed.size()));

        first.performClick();
        assertTrue(selectedFonts().isEmpty());
        // Unticked again, only the ten built-ins and the get-more row remain.
        assertEquals(11, showPicker().fontNames.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedDownloadableFontFallsBackToOpenSans() throws InterruptedException {
        // commit() writes synchronously, so the picker built next reads the font.
        activity.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).edit()
            .putStringSet("SelectedFonts", Collections.singleton("Lobster")).commit();
        FontPickerDialog dialog = showPicker();
        RecyclerView rv = dialog.findViewById(R.id.rvDialog);
        FontPickerDialog.FontAdapter adapter = (FontPickerDialog.FontAdapter) rv.getAdapter();
        assertEquals("Lobster", dialog.fontNames.get(10));
        // Binding row 10 starts loading its typeface off the main thread.
        rv.scrollToPosition(10);
        // Polls up to 100 rounds of 100 ms virtual and 20 ms real time for the loaded typeface.
        for (int i = 0; i < 100 && adapter.typefaces.get(10) == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull(adapter.typefaces.get(10));
        float openSans = width(Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Regular.ttf"));
        // The request fails here, so the stored typeface must match OpenSans-Regular, and so must
        // the row's text.
        assertEquals(openSans, width(adapter.typefaces.get(10)), 0.01f);
        TextView row = rv.getLayoutManager().findViewByPosition(10).findViewById(R.id.txtName);
        assertEquals(openSans, width(row.getTypeface()), 0.01f);
    }

    @Test
    public void downloadableFontRequestsEndTheirThreads() {
        // A baseline count, as other tests may leave such threads running.
        long before = CameraScreenTest.threads("fonts");
        for (int i = 0; i < 3; i++) {
            // Three requests start their own threads, and each must end.
            StampUtils.applyFontTo(activity, "Lobster", new TextView(activity));
        }
        CameraScreenTest.waitUntil(() -> CameraScreenTest.threads("fonts") == before);
        // The failed request's answer, posted before its thread ended, is handled.
        idle();
    }

    @Test
    public void getMoreOpensTheAddFontsScreen() {
        FontPickerDialog dialog = showPicker();
        RecyclerView rv = dialog.findViewById(R.id.rvDialog);
        // Row 10 is the get-more row here; scrolling lays it out so tap can find its view.
        rv.scrollToPosition(10);
        idle();
        tap(rv, 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MimeMex_AddFontFormat.class.getName(), started.getComponent().getClassName());
        // Choosing get-more opens the add-fonts screen and reports no font.
        assertTrue(reported.isEmpty());
    }

    @Test
    public void stringChoiceReportsIndexAndEntry() {
        List<Object> picked = new ArrayList<>();
        // Each entry is a sample line and its pattern, split by a newline.
        StringChoiceDialog dialog = new StringChoiceDialog(activity,
            Arrays.asList("Jan 01, 2024\nMMM dd, yyyy", "01/01/24\ndd/MM/yy"), (pos, item) -> {
                picked.add(pos);
                picked.add(item);
            });
        dialog.show();
        idle();
        tap(dialog.findViewById(R.id.rvDialog), 1);
        // The callback gets the row index and the whole entry string.
        assertEquals(Arrays.asList(1, "01/01/24\ndd/MM/yy"), picked);
        assertFalse(dialog.isShowing());
    }
}
