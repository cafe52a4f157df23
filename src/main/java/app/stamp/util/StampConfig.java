/*
 * Process-wide values shared by stamp code: the public DCIM/Camera folder for captured media, and
 * the typefaces that applyFontTo stores for the date, location and signature stamps.
 */
package app.stamp.util;

import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;

public class StampConfig {

    public static final File photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM
        + "/Camera");
    public static Typeface dateTypeface;
    public static Typeface locationTypeface;
    public static Typeface signatureTypeface;

}
