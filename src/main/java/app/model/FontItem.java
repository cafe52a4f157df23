/*
 * Plain holder pairing a font name and Typeface with an enabled flag.
 */
package app.model;

import android.graphics.Typeface;

public class FontItem {
    public String name;
    public Typeface typeface;
    public boolean enabled;
}
