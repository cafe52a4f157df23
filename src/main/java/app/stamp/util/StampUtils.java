/*
 * Static helpers for the camera's capture and stamping flow, with no state of their own. Photo
 * handling reads the EXIF Orientation tag, which addToMediaStore reuses when it registers a saved
 * JPEG, and createMediaFile names new files inside StampConfig.photoDir. Location helpers turn
 * coordinates into an address line or into EXIF GPS text. Font helpers fetch downloadable fonts
 * from the Google Play Services provider through requestFont; applyFontTo also stores received
 * typefaces in StampConfig for the stamp views it recognises.
 */
package app.stamp.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import elmevan.apps.autostampcamera.R;

/**
 * Util Helpers to be used throughout application
 */
public class StampUtils {

    /**
     * Get image rotation
     */
    public static int getExifRotation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // A missing tag gives null, which parseInt rejects with NumberFormatException, so it
            // falls to 0 like any other non-numeric value.
            String rotationAmount = exif.getAttribute("Orientation");

            int rotationParam;
            try {
                rotationParam = Integer.parseInt(rotationAmount);
            } catch (NumberFormatException nfe) {
                rotationParam = 0;
            }

            // EXIF orientation values for 90, 180 and 270 degrees
            if (rotationParam == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            }
            if (rotationParam == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            }
            if (rotationParam == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            // An unreadable or missing file also yields 0 rather than an error.
            e.printStackTrace();
            return 0;
        }
        // Other values give 0. This includes the mirrored EXIF orientations, so no
        // rotation is applied for them.
        return 0;
    }

    /**
     * Convert from lat/lng to human readable address
     */
    public static String formatLocation(Context context, double lat, double lng,
        boolean includeBlock, boolean includeStreet, boolean includeState, boolean includeCountry) {
        StringBuilder res = new StringBuilder();
        List<Address> addresses = null;
        try {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            // Only the first match is asked for. An IOException, such as when no geocoding service
            // is available, leaves addresses null and leads to the coordinate fallback.
            addresses = gcd.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addresses != null && !addresses.isEmpty()) {
            // The parts print in the order sub-locality, locality, admin area, country; each
            // appears only if its flag is set and the geocoder filled it in.
            String block = addresses.get(0).getSubLocality();
            String street = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();

            if (includeBlock && block != null) {
                res.append(block);
                // A comma follows a part only when some later part will print, so there is no
                // trailing separator; e.g. with block null and country excluded, street X and
                // state Y give X, Y.
                if ((includeStreet && street != null) || (includeState && state != null) || (includeCountry && country != null)) {
                    res.append(", ");
                }
            }
            if (includeStreet && street != null) {
                res.append(street);
                if ((includeState && state != null) || (includeCountry && country != null)) {
                    res.append(", ");
                }
            }
            if (includeState && state != null) {
                res.append(state);
                if (includeCountry && country != null) {
                    res.append(", ");
                }
            }
            if (includeCountry && country != null) {
                res.append(country);
            }
        }

        // Empty when geocoding failed, found nothing, or every requested part was excluded or
        // null.
        if (TextUtils.isEmpty(res.toString())) {
            // fall back to degrees, minutes and seconds
            try {
                // Example: lat -33.8688 gives -121928 total seconds. Integer division truncates
                // toward zero, giving degrees -33 and a remainder of 3128, which is 52 minutes and
                // 8 seconds, printed as 33°52'8"S.
                int latTotalSeconds = (int) Math.round(lat * 3600.0);
                int latDegrees = latTotalSeconds / 3600;
                int latRest = Math.abs(latTotalSeconds % 3600);
                int latMinutes = latRest / 60;
                int latSeconds = latRest % 60;

                int lngTotalSeconds = (int) Math.round(3600.0 * lng);
                int lngDegrees = lngTotalSeconds / 3600;
                int lngRest = Math.abs(lngTotalSeconds % 3600);
                int lngMinutes = lngRest / 60;
                int lngSeconds = lngRest % 60;

                // The hemisphere letter comes from the sign of the total because degrees print as
                // absolute values; lat -0.5 has 0 degrees yet still gets S.
                String latRef = latTotalSeconds >= 0 ? "N" : "S";
                String lngRef = lngTotalSeconds >= 0 ? "E" : "W";
                return Math.abs(latDegrees) + "°" + latMinutes + "'" + latSeconds + "\"" + latRef
                    + " " + Math.abs(lngDegrees) + "°" + lngMinutes + "'" + lngSeconds + "\"" + lngRef;
            } catch (Exception e) {
                // res is empty on this path, so only the two coordinates are returned, each to
                // five decimals.
                return res + String.format("%8.5f", lat) + "  " + String.format("%8.5f", lng);
            }
        } else {
            return res.toString();
        }
    }

    /**
     * Request a Google font from Google Play Services.
     */
    public static void requestFont(Context context, String fontName, final FontsContractCompat.FontRequestCallback callback, Handler handler) {
        // Gives the provider authority and package of Google Play Services fonts, a query that
        // selects the font by name, and the certificate array the framework checks the provider
        // against.
        FontRequest request = new FontRequest(
            "com.google.android.gms.fonts",
            "com.google.android.gms",
            "name=" + fontName + "&besteffort=true",
            R.array.com_google_android_gms_fonts_certs);
        // The fetch is handed to the given handler, and the results reach callback.
        FontsContractCompat.requestFont(context, request, callback, handler);
    }

    /**
     * Add image to MediaStore (Android gallery) programmatically
     */
    public static void addToMediaStore(Context context, String path) {
        ContentValues content = new ContentValues();
        // Rotation is read from the file first; it is 0 if the file has no usable tag.
        int rotation = getExifRotation(path);
        content.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        content.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        content.put(MediaStore.MediaColumns.ORIENTATION, rotation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 refuses a path (_data) from an app: the media scanner registers the file
            // by its path instead.
            MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
            return;
        }
        // Before Android 11 the row points at the file through its path and carries the EXIF
        // rotation, with the current time as the date taken.
        content.put(MediaStore.MediaColumns.DATA, path);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
    }

    /**
     * Convert from Double GPS coordinate to EXIF format
     */
    public static String toExifGps(double locationCoord) {
        // The sign is dropped, so the caller must record the N/S or E/W reference separately.
        if (locationCoord <= 0) {
            locationCoord = -locationCoord;
        }
        StringBuilder result = new StringBuilder();
        // Produces the EXIF degrees, minutes, seconds rational triple, with seconds in
        // thousandths. E.g. 10.7578125 gives 10/1,45/1,28125/1000, since 0.7578125 times 60 is
        // 45.46875 and 0.46875 times 60000 is 28125.
        result.append(Integer.toString((int) locationCoord));
        result.append("/");
        result.append("1,");
        double minutes = (locationCoord % 1) * 60;
        result.append(Integer.toString((int) minutes));
        result.append("/");
        result.append("1,");
        double seconds = ((minutes % 1) * 60000);
        result.append(Integer.toString((int) seconds));
        result.append("/");
        result.append("1000");
        return result.toString();
    }

    /**
     * Get file location for new image or video
     */
    public static File createMediaFile(int type) {
        File directory = StampConfig.photoDir;
        // mkdirs creates any missing parent folders; if the folder can't be created, the method
        // returns null.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }
        // Names have one-second resolution, so two calls of the same type within one second give
        // the same path.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        // Type 1 gives a JPEG image path and 3 an MP4 video path; any other type returns null.
        // Only a path is built, and no file is created.
        if (type == 1) {
            mediaFile = new File(directory.getPath() + File.separator
                + "IMG_" + timestamp + ".jpg");
        } else if (type == 3) {
            mediaFile = new File(directory.getPath() + File.separator
                + "VID_" + timestamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Check is internet available or not
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when there is no active network, which counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    public static void resetStampPositions(Context context) {
        // Removes the six stored X and Y keys, so no saved stamp position remains.
        CameraPrefsUtils.removePref(context, "TimeStampXPosition");
        CameraPrefsUtils.removePref(context, "TimeStampYPosition");
        CameraPrefsUtils.removePref(context, "LocationStampXPosition");
        CameraPrefsUtils.removePref(context, "LocationTimeStampYPosition");
        CameraPrefsUtils.removePref(context, "SignatureStampXPosition");
        CameraPrefsUtils.removePref(context, "SignatureTimeStampYPosition");
    }

    /**
     * Round float using number of decimal places
     */
    public static float roundTo(float d, int decimalPlace) {
        int mul = 10;
        // mul becomes 10 to the power decimalPlace, and a decimalPlace of 1 or less gives 10.
        for (int i = 1; i < decimalPlace; i++) {
            mul = mul * 10;
        }
        float p = (float) mul;
        d = d * p;
        // Rounds half up on the scaled value: 2.346 at two places scales to about 234.6, the
        // fraction 0.6 adds one, truncation gives 235, and dividing back gives 2.35.
        float tmp = d - (int) d >= 0.5f ? d + 1.0f : d;
        return (float) ((int) tmp) / p;
    }

    /**
     * Save Bitmap to a file
     */
    public static void saveBitmap(Bitmap bmp, String filePath) {
        try (FileOutputStream fos = new FileOutputStream(new File(filePath))) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The JPEG is encoded at quality 90 into memory first, then written in one call.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byte[] bytes = baos.toByteArray();
            fos.write(bytes);
            baos.flush();
            baos.close();
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            // Failures are only printed, so the caller gets no signal that the file was not
            // written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply Typeface to TextView effectively, for both custom assets & Google Fonts.
     * @param fontName asset file name or Google Font name
     */
    public static void applyFontTo(Context context, String fontName, final TextView textView) {
        // The .ttf suffix selects a bundled asset under fonts/, the same rule FontPickerDialog
        // uses; any other name is fetched from the font provider.
        if (fontName.endsWith(".ttf")) {
            Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            textView.setTypeface(typeFace);
        } else {
            final FontsContractCompat.FontRequestCallback fontCallback = new FontsContractCompat.FontRequestCallback() {

                @Override
                public void onTypefaceRetrieved(Typeface font) {
                    textView.setTypeface(font);
                    // Keeps the received font in StampConfig according to the view's id; a view
                    // with any other id only gets the typeface.
                    switch (textView.getId()) {
                        case R.id.txtDateStamp:
                        case R.id.txtVerticalDateStamp:
                            StampConfig.dateTypeface = font;
                            break;
                        case R.id.txtLocationStamp:
                        case R.id.txtVerticalLocationStamp:
                            StampConfig.locationTypeface = font;
                            break;
                        case R.id.txtSignatureStamp:
                        case R.id.txtVerticalSignatureStamp:
                            StampConfig.signatureTypeface = font;
                            break;
                    }
                }

                // A failed request leaves the view's current typeface unchanged.
                @Override
                public void onTypefaceRequestFailed(int reason) {

                }
            };
            // The font request runs on its own "fonts" thread, which ends once the request it
            // was handed has run.
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            StampUtils.requestFont(context, fontName, fontCallback, handler);
            handlerThread.quitSafely();
        }
    }
}
