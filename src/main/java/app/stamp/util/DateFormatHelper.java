/*
 * Formats epoch milliseconds with a SimpleDateFormat pattern in the default locale and time zone,
 * creating a new formatter on each call.
 */
package app.stamp.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateFormatHelper {

    public List<String> formatEntries=new ArrayList<>();

    public static String formatTime(long timestamp, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timestamp));
    }

    public static String formatNow(String format) {
        return formatTime(System.currentTimeMillis(), format);
    }

    /**
     * Builds a two-line entry from the current time in the pattern and the pattern itself, such as
     * "14:05\nHH:mm".
     */
    public String createEntry(String format) {
        return formatTime(System.currentTimeMillis(), format) + "\n" + format;
    }

}
