/*
 * Reads device identity and locale into public fields once, in the constructor, and offers static
 * helpers for the rest of the app. Those helpers convert between Unix seconds and formatted date
 * strings, find storage directories, decode scaled bitmaps, check and request runtime permissions,
 * check Play services, hide the keyboard and format numbers. getTimeInMillis and getNumberFormat
 * use the locale that the constructor stored. getMainPermissionList supplies the map that
 * needCheckPermission and showRequestPermissionDialog walk, and both ask isPermissionGranted for
 * each key. The timestamp parsers, formatNumber and getDateTimeUTCFromUnixTimestampUTC catch their
 * exceptions, log them through Debug and return a fallback value instead.
 */
package com.quasazo.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.config.Config;

import java.io.File;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceInfo {
    /**
     * Pattern for getUnixTimestampFromDateStringUTC callers: 24-hour clock, zero-padded, with
     * dashes and colons.
     */
    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    public String androidVersion = "";
    public String model = "";
    public String manufacturer = "";
    public String deviceId = "";
    public String serial = "";
    public String languageCode = "";
    public String countryCode = "";
    public Context context = null;
    public Locale locale = null;
    /**
     * Depends on locale from the constructor; the result is epoch milliseconds, which do not
     * depend on locale or zone.
     */
    public long getTimeInMillis(){
        return Calendar.getInstance(locale).getTimeInMillis();
    }
    public NumberFormat getNumberFormat(){
        return NumberFormat.getInstance(locale);
    }

    public DeviceInfo(Context context) {
        try {
            this.context = context;
            androidVersion = Build.VERSION.RELEASE;
            model = Build.MODEL;
            manufacturer = Build.MANUFACTURER;
            // ANDROID_ID and Build.SERIAL are joined with no separator, so deviceId is the two
            // strings placed end to end.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            serial = Build.SERIAL;
            deviceId += serial;
            languageCode = context.getResources().getConfiguration().locale.getLanguage();
            countryCode = context.getResources().getConfiguration().locale.getCountry();
            locale = context.getResources().getConfiguration().locale;

            // The density is only logged; no field keeps it, and any other bucket falls to the
            // default branch and logs the raw dpi.
            int density = context.getResources().getDisplayMetrics().densityDpi;
            switch(density){
                case DisplayMetrics.DENSITY_HIGH:
                    Debug.LogMessage("display: HDPI");
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    Debug.LogMessage("display: MDPI");
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    Debug.LogMessage("display: LDPI");
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    Debug.LogMessage("display: XDPI");
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    Debug.LogMessage("display: XXDPI");
                    break;
                default:
                    Debug.LogMessage("unknow display: " + String.valueOf(density));
                    break;

            }

        }
        catch (Exception ex) {
            // If any step above throws, the fields not yet set keep their "" or null defaults, and
            // the object is still created.
            Debug.LogMessage("DeviceInfo exception:");
            Debug.LogError(ex);
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or missing media count as unavailable.
     */
    public static Boolean SDCardAvaliable() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static long getUnixTimestampUTC0() {
        long timestamp = 0L;
        Calendar cx = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long timeInMillis = cx.getTimeInMillis();
        // Integer division truncates toward zero, so 1500999 ms becomes 1500 s.
        timestamp = timeInMillis / 1000L;
        Debug.LogMessage("DeviceInfo - getUnixTimestampUTC0, timeInMillis: " + timeInMillis);
        Debug.LogMessage("DeviceInfo - getUnixTimestampUTC0, timestamp: " + timestamp);
        return timestamp;
    }
    public static long getDateUnixTimestampUTC0() {
        long timestamp = 0;
        Calendar cx = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // HOUR_OF_DAY, MINUTE and SECOND are zeroed below in the UTC calendar, so the result falls
        // within the first minute of the current UTC day.
        cx.setTimeInMillis(cx.getTimeInMillis());

        // get beginning of today
        cx.set(Calendar.HOUR_OF_DAY, 0);
        cx.set(Calendar.MINUTE, 0);
        cx.set(Calendar.SECOND, 0);

        long timeInMillis = cx.getTimeInMillis();
        timestamp = timeInMillis / 1000L;
        Debug.LogMessage("DeviceInfo - getDateUnixTimestampUTC0, timeInMillis: " + timeInMillis);
        Debug.LogMessage("DeviceInfo - getDateUnixTimestampUTC0, timestamp: " + timestamp);
        return timestamp;
    }

    public static long getUnixTimestampFromDateStringUTC(Context context, String dateFormat, String dateStr) {
        long timestamp = 0;
        // The formatter uses the default locale for the pattern's text fields; the caller's
        // pattern, such as DATEFORMAT, must match dateStr exactly.
        DateFormat f = new SimpleDateFormat(dateFormat);
        // the string is a UTC time
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {

            Date d = f.parse(dateStr);
            Calendar timeAndDate = Calendar.getInstance();
            timeAndDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeAndDate.setTime(d);
            // A parse failure leaves timestamp at 0, so callers see the epoch value rather than an
            // error.
            timestamp = timeAndDate.getTimeInMillis() / 1000L;
        } catch (ParseException ex) {
            Debug.LogMessage("DeviceInfo - getUnixTimestampFromDateString, exception");
            Debug.LogError(ex);
        }
        return timestamp;
    }


    public static long getUnixTimestampUTCFromTimeString(Context context, String timeStr) {
        long timestamp = 0;

        // The single-letter M and d accept months and days without zero padding, which matches the
        // unpadded values built below.
        DateFormat FORMAT = new SimpleDateFormat("yyyy.M.d. HH:mm:ss");
        try {

            Calendar timeAndDate = Calendar.getInstance(TimeZone.getDefault());
            int curYear = timeAndDate.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so the +1 gives the calendar month number that the M
            // pattern expects.
            int curMonth = timeAndDate.get(Calendar.MONTH) + 1;
            int curDay = timeAndDate.get(Calendar.DAY_OF_MONTH);


            Calendar cxSelect = Calendar.getInstance();
            cxSelect.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Today's date in the device's default zone is prefixed to timeStr, and the formatter
            // parses the combined text in its own default zone; setting cxSelect to UTC afterwards
            // does not change the parsed instant.
            Date d = FORMAT.parse("" + curYear + "." + curMonth + "." + curDay + ". " + timeStr);
            cxSelect.setTime(d);

            timestamp = cxSelect.getTimeInMillis() / 1000L;
        } catch (ParseException ex) {
            Debug.LogMessage("DeviceInfo - getUnixTimestampUTCFromTimeString, exception");
            Debug.LogError(ex);
        }
        return timestamp;
    }


    public static long getUnixTimestampFromDateTimeString(String dateTimeString) {
        long timestamp = 0;

        // No zone is set, so the string is read as local time in the device's default zone; an
        // unparsable string gives 0.
        DateFormat FORMAT = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");
        try {

            Date d = FORMAT.parse(dateTimeString);
            timestamp = d.getTime() / 1000L;
        } catch (ParseException ex) {
            Debug.LogMessage("DeviceInfo - getUnixTimestampFromDateTimeString, exception");
            Debug.LogError(ex);
        }
        return timestamp;

    }
    @SuppressLint("SimpleDateFormat")
    public static DateFormat getDateFormat(Context context) {
        // The user's system date format setting is used when present; an empty or missing value
        // falls back to the medium date format for this context.
        String strFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        return TextUtils.isEmpty(strFormat) ?
                android.text.format.DateFormat.getMediumDateFormat(context) : new SimpleDateFormat(strFormat);
    }

    public static String getDateFromUnixTimestamp(Context context, long timestamp) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd.");

        // Seconds are multiplied by 1000 in long arithmetic to give epoch milliseconds, and the
        // text is formatted in the device's default zone.
        Date netDate = (new Date(timestamp * 1000));
        return dateFormat.format(netDate);
    }

    public static String getObjectID(Context context) {
        // Each call returns a new random type-4 UUID; the context is not read.
        return UUID.randomUUID().toString();
    }

    public static String getDateTimeFromUnixTimestamp(Context context, long timestamp) {
        // Same conversion as getDateFromUnixTimestamp with the time of day added, still in the
        // default zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");
        Date netDate = (new Date(timestamp * 1000));
        return dateFormat.format(netDate);
    }

    public static String getDateTimeUTCFromUnixTimestampUTC(Context context, long timestampLocal) {

        DateFormat FORMAT = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");
        // With the formatter in UTC, the output shows UTC wall-clock time whatever the device's
        // zone.
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStr = "";

        try {
            Date netDate = (new Date(timestampLocal * 1000));

            timeStr = FORMAT.format(netDate);

            // now we can get UTC time
            final Calendar timeAndDateUTC = Calendar.getInstance();
            // Changing the calendar's zone does not move the instant, so netDate stays the same
            // moment and the second format call gives the same text.
            timeAndDateUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeAndDateUTC.setTime(netDate);
            netDate = timeAndDateUTC.getTime();
            timeStr = FORMAT.format(netDate);


        } catch (Exception ex) {
            Debug.LogMessage("DeviceInfo - getDateTimeFromUnixTimestampUTC, exception");
            Debug.LogError(ex);
        }
        return timeStr;

    }

    public static boolean isGPSEnabled(Context context) {
        // Reports only whether the GPS provider is switched on in settings, not whether a fix is
        // available.
        final LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * A status of TYPE_NOT_CONNECTED counts as no connection, and every other value counts as connected.
     */
    public static boolean isNetworkEnabled(MainActivity mainAP) {
        Debug.LogMessage("DeviceInfo - isNetworkEnabled start");
        boolean isEnabled = false;
        int networkStatus = -1;
        networkStatus = NetworkUtil.getConnectivityStatusString(mainAP);
        isEnabled = (networkStatus != NetworkUtil.TYPE_NOT_CONNECTED);
        return isEnabled;

    }
    public static void showNeedNetwork(MainActivity mainAP) {
        // A long toast with the no_network string from the activity's resources.
        Toast.makeText(mainAP,
                mainAP.getString(R.string.no_network), Toast.LENGTH_LONG)
                .show();
    }

    public static String getInternalApplicationDirectory(Context context) {

        PackageManager m = context.getPackageManager();
        // The package name is the starting value, so if the package lookup throws, the package
        // name is returned instead of a data directory path.
        String fullPath = context.getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(fullPath, 0);
            fullPath = p.applicationInfo.dataDir;
        } catch (Exception e) {
            Debug.LogError(e);
        }

        return fullPath;
    }

    public static String getExternalApplicationDirectory() {
        // Built by string concatenation of the external storage root, the platform separator and
        // Config.PACKAGE_NAME; the directory is not created here.
        return Environment.getExternalStorageDirectory() + File.separator + Config.PACKAGE_NAME;
    }

    public static void createDirIfNotExist(String path) {
        File file = new File(path);
        // mkdirs also creates any missing parent directories, and its boolean result is not
        // checked.
        file.mkdirs();
    }

    public static Bitmap getCompressedBitmap(int reqWidth, int reqHeigt, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: with inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
        // and returns no pixels, which calculateInSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(
                file.getAbsolutePath(),
                options);
        // The second decode reads every inSampleSize-th pixel, so a value of 2 halves each side
        // and quarters the memory.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeigt);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(
                file.getAbsolutePath(),
                options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Worked example: a 4000x3000 image with 1000x1000 requested gives halves 2000 and
            // 1500.
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Largest power of two that still keeps both dimensions
            // larger than or equal to the requested height and width.
            while ((heightRatio / inSampleSize) >= reqHeight
                    && (widthRatio / inSampleSize) >= reqWidth) {
                // From the example, size 1 passes (2000 and 1500 are at least 1000) and becomes 2;
                // size 2 gives 1000 and 750, and 750 fails, so the result is 2 and the decoded
                // image is 2000x1500.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Map<String, Integer> getMainPermissionList() {
        // The shown permission helpers read only the keys; the 0 values are never read by them.
        Map<String, Integer> perms = new HashMap<>();

        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
        return perms;
    }

    public static boolean needCheckPermission(Context context, Map<String, Integer> permissionList) {
        boolean result = false;
        // Runtime permissions exist only from API 23 (M); on older versions this returns false
        // without looking at the map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Stops at the first permission that is not granted; an empty map gives false.
            for (Map.Entry<String, Integer> entry : permissionList.entrySet()) {
                String sPermission = entry.getKey();
                if (!isPermissionGranted(context, sPermission)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static void showRequestPermissionDialog(Activity activity, int requestCodeValue,
                                                   Map<String, Integer> permissionList) {
        Debug.LogMessage("DeviceInfo - showRequestPermissionDialog, current SDK_INT: " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Only permissions that are still missing are collected, so granted ones are not asked
            // again.
            List<String> permissionsNeeded = new ArrayList<String>();

            for (Map.Entry<String, Integer> entry : permissionList.entrySet()) {
                String sPermission = entry.getKey();
                if (!isPermissionGranted(activity, sPermission)) {
                    permissionsNeeded.add(sPermission);
                }
            }
            Debug.LogMessage("DeviceInfo - showRequestPermissionDialog, permissionsNeeded size: " + permissionsNeeded.size());
            if (permissionsNeeded.size() > 0) {
                String message = activity.getString(R.string.all_need_grant);
                // The user's answer arrives later through the activity's
                // onRequestPermissionsResult with requestCodeValue; when nothing is missing, no
                // request is made.
                activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        requestCodeValue);

                return;
            }
        }
    }
    public static boolean isPermissionGranted(Context context, String sPermissionCode) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int iResult = context.checkSelfPermission(sPermissionCode);
            result = (iResult == PackageManager.PERMISSION_GRANTED);
        } else {
            // Below API 23 permissions are granted at install time, so every permission counts as
            // granted here.
            result = true;
        }
        return result;
    }



    public static boolean checkPlayServices(Activity activity){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        boolean bResult = false;
        // Any status other than SUCCESS returns false; an error dialog appears only when Play
        // services reports the error as user-resolvable.
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        3).show();
            }
            bResult = false;
        }else{
            bResult = true;
        }
        return bResult;
    }

    public static void hideKeyboard(Context context, IBinder windowToken ) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags value 0 hides the keyboard for the window identified by windowToken.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * maxFractionDigits is the maximum number of fraction digits, and groups are separated by a space.
     * Example: 12345.5f with maxFractionDigits 2 under an English default locale gives "12 345.5".
     */
    public static String formatNumber(final float number,  int maxFractionDigits){
        // The plain String.valueOf text is the fallback if the cast to DecimalFormat or the
        // formatting throws.
        String returnValue = String.valueOf(number);
        try{
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();

            format.setMaximumFractionDigits(maxFractionDigits);
            symbols.setGroupingSeparator(' ');

            // getDecimalFormatSymbols returns a copy, so the space separator takes effect only
            // after the symbols are set back on the format.
            format.setDecimalFormatSymbols(symbols);
            returnValue =  format.format(number);
        }catch (Exception ex){
            Debug.LogMessage("DeviceInfo - formatNumber, Exception:");
            Debug.LogError(ex);
        }
        return returnValue;

    }


    /**
     * A BigInteger has no fraction, so maxFractionDigits has no visible effect here. Only the space
     * grouping applies.
     */
    public static String formatNumber(final BigInteger number, int maxFractionDigits){
        String returnValue = String.valueOf(number);
        try{
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();

            format.setMaximumFractionDigits(maxFractionDigits);
            symbols.setGroupingSeparator(' ');

            format.setDecimalFormatSymbols(symbols);
            // Same steps as the float overload: default locale, a space as grouping separator, and
            // String.valueOf as the fallback.
            returnValue = format.format(number);
        }catch (Exception ex){
            Debug.LogMessage("DeviceInfo - formatNumber, Exception:");
            Debug.LogError(ex);
        }
        return returnValue;

    }

    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        // A BitmapDrawable returns its own bitmap, not a copy, so callers share it with the
        // drawable.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            // Vector drawables are drawn at their intrinsic pixel size into a new ARGB_8888
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } else {
            // Any other drawable type, such as shapes or layer lists, is rejected here with an
            // exception.
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    public static int dpToPx(final Context context, final int dp) {
        final Resources resources = context.getResources();
        // applyDimension multiplies dp by the display density, and Math.round rounds half up: 15
        // dp at density 1.5 is 22.5, which becomes 23 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    private void hideKeyboard(final MainActivity activity) {
            // Check if no view has focus:
        final View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard only if it was not shown with SHOW_FORCED.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
