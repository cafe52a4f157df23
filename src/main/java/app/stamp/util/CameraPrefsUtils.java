/*
 * Static helpers around one private SharedPreferences file named "CameraPrefs". They offer typed
 * getters and setters, store doubles as long bit patterns, read bitmaps from Base64 text and store
 * objects as Gson JSON. Every setter commits with apply(), so later reads in the same process see
 * the new value while the disk write happens in the background. The class also checks runtime
 * permissions, either requesting them directly or first showing a rationale dialog wired to
 * PermissionGrantListener and NoOpClickListener. It adds a byte-to-int reader, dp-to-pixel
 * conversion and a dialog builder whose save button does not close the dialog by itself.
 */
package app.stamp.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;

import elmevan.apps.autostampcamera.R;

public class CameraPrefsUtils {

    /**
     * Process-wide static strings, null until assigned.
     */
    public static String pendingMessage=null, lastError=null;

    static public boolean getBooleanPref(Context context, String id, boolean defaultValue) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        return settings.getBoolean(id, defaultValue);

    }

    static public int getIntPref(Context context, String id, int defaultValue) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        return settings.getInt(id, defaultValue);

    }

    static public double getDoublePref(Context context, String id, double defaultValue) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        // Doubles are kept as the long bit pattern written by setDoublePref, so the default is
        // converted to bits and the result is converted back; 1.5 is stored as its IEEE 754 bits,
        // not rounded to a whole number.
        return Double.longBitsToDouble(settings.getLong(id,Double.doubleToLongBits(defaultValue)));

    }

    static public String getStringPref(Context context, String id, String defaultValue) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        return settings.getString(id, defaultValue);

    }

    static public boolean hasPref(Context context, String id) {
        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        return settings.contains(id);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static public boolean isRtl(Resources resources) {
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    static public Bitmap getBitmapPref(Context context, String id) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        // A missing key reads as empty text, which returns null before any decoding is tried.
        String base64 = settings.getString(id,"");

        if (base64.equalsIgnoreCase("")) {
            return null;
        }
        // The stored text is Base64 of encoded image bytes; decodeByteArray returns null if the
        // bytes are not a valid image, and malformed Base64 throws IllegalArgumentException.
        byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

    }

    /**
     * Returns null when the key is absent and also when reading or parsing fails, because every
     * exception is swallowed; a null result therefore cannot tell missing data from unreadable
     * data.
     */
    static public <GenericClass> GenericClass getObjectPref(Context context, String id, Class<GenericClass> c) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);

        try {

            if (settings.contains(id)) {
                Gson gson = new Gson();
                String json = settings.getString(id,"");
                return gson.fromJson(json, c);
            }

        }
        catch(Exception e) {
        }

        return null;

    }

    static public void setBooleanPref(Context context, String id, boolean value) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(id,value);
        editor.apply();

    }

    static public void setIntPref(Context context, String id, int value) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(id,value);
        editor.apply();

    }

    static public void setDoublePref(Context context, String id, double value) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Raw bits are stored so the exact value, NaN payloads included, comes back through
        // longBitsToDouble in getDoublePref.
        editor.putLong(id,Double.doubleToRawLongBits(value));
        editor.apply();

    }

    static public void setStringPref(Context context, String id, String value) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(id,value);
        editor.apply();

    }

    static public void setObjectPref(Context context, String id, Object obj) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        // The object is serialized with Gson, so getObjectPref must be given a compatible class to
        // rebuild it.
        String json = gson.toJson(obj);
        editor.putString(id,json);
        editor.apply();

    }

    public static void removePref(Context context, String id) {

        SharedPreferences settings = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(id);
        editor.apply();

    }

    /**
     * Multiplies by screen density and truncates toward zero: 10dp at density 1.5 gives 15, while
     * 1dp at 1.5 gives 1, not 2.
     */
    static public int dpToPx(Resources resources, float dp) {
        float scale = resources.getDisplayMetrics().density;
        return (int)(dp * scale);
    }

    /**
     * Returns true only when every permission is already held; otherwise it returns false at once,
     * and any request it makes reports back later through the activity's permission-result
     * callback with request_code.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String text, String[] permissions, int request_code) {

        // Before Android 6.0 permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean granted = true;
        boolean rationale = false;

        // Only the missing permissions are collected, so a request never asks again for ones
        // already granted.
        ArrayList<String> list = new ArrayList<>();
        for(int i=0;i<permissions.length;i++) {
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                list.add(permissions[i]);
                granted = false;
            }
            // Rationale is checked for every permission, held or not, and a single true flag
            // switches the whole request to the explanatory dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                rationale = true;
            }
        }
        if (granted) {
            return true; // PERMISSION_GRANTED
        }
        else {
            if (!rationale) {
                // With no rationale needed, the system prompt is shown directly for the missing
                // list.
                ActivityCompat.requestPermissions(activity,list.toArray(new String[list.size()]), request_code); // PERMISSION_DENIED, can request
            }
            else {
                // No dialog is shown for a finishing activity, and false is still returned.
                if (!activity.isFinishing()) {
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(activity);
                        }

                        // Yes hands the missing list to PermissionGrantListener, which makes the
                        // request; No does nothing, so no result callback follows.
                        builder.setTitle("Permission Required")
                                .setMessage(text)
                                .setPositiveButton(android.R.string.yes, new PermissionGrantListener(activity, list, request_code))
                                .setNegativeButton(android.R.string.no, new NoOpClickListener())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                }

            }
            return false; // PERMISSION_DENIED
        }
    }

    /**
     * Assembles length bytes starting at offset into an int, most significant byte first; for
     * little-endian it starts at the last byte and walks backwards. Bytes 0x12 0x34 give 0x1234
     * big-endian and 0x3412 little-endian. A length of zero returns 0, beyond four bytes the
     * earliest bytes shift out, and a four-byte value with the top bit set comes back negative.
     */
    public static int readBytesAsInt(byte[] data, int offset, int length, boolean littleEndian) {
        int value=0;
        // length now serves both as the index of the last byte and as the loop counter.
        length--;
        if (littleEndian) {
            offset+=length;
        }
        while(length>=0) {
            value=(value<<8)|(data[offset]&0xff);
            if (littleEndian) {
                offset--;
            }
            else {
                offset++;
            }
            length--;
        }
        return value;
    }

    /**
     * Passing -1 for title leaves it out, and -1 for save or cancel uses the default Save and
     * Cancel strings; back presses and outside touches do not cancel the dialog.
     */
    static public AlertDialog showCustomDialog(Context context, View customView, int title, int save, int cancel, DialogInterface.OnClickListener clickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        if (title!=-1) {
            builder.setTitle(title);
        }
        builder.setView(customView);
        builder.setCancelable(false);
        // The null listener is replaced after show(), because a button listener set through the
        // builder always dismisses the dialog; the replacement forwards to clickListener and
        // leaves dismissal to it, for example after validating input.
        builder.setPositiveButton((save==-1?R.string.save:save),null);


        builder.setNegativeButton((cancel==-1?R.string.cancel:cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        // getButton returns null until the dialog has been shown, so show() must come before the
        // positive listener is attached.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClick(dialog,DialogInterface.BUTTON_POSITIVE);
            }}
        );
        return dialog;
    }

}
