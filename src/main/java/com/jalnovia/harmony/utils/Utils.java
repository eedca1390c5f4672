package com.jalnovia.harmony.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.jalnovia.harmony.core.ApplicationManager;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.EndpointStateService;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {

    public static Uri resourceToUri(Context context, int resID) {
        if (context == null || resID == 0) {
            return null;
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID));
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixel(float dp, Context context) {
        if (context == null) {
            return -1;
        }
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by 160. On a 480 dpi screen that is 3, so 10 dp gives 30 px. A null
        // context returns -1.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into dp
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context) {
        if (context == null) {
            return -1;
        }
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Joins lines with no separator between them, so line breaks are lost. The reader is not
     * closed if readLine throws.
     */
    public static String readFromAssets(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(filename)));

        // do reading, usually loop until end of file reading
        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            sb.append(mLine); // process line
            mLine = reader.readLine();
        }
        reader.close();

        return sb.toString();
    }

    public static byte[] readInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];

        // Reads in 16 KB chunks until end of stream. Leaves the stream open for the caller to
        // close.
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();

        return buffer.toByteArray();
    }

    public static void sendBroadcastUpdateCard(Context context){
        // Sent as a system-wide broadcast, unlike the local sign-out broadcast below.
        Intent notifyIntent = new Intent("com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD");
        context.sendBroadcast(notifyIntent);
    }

    /**
     * An empty argument list throws ArrayIndexOutOfBoundsException, and a null element throws
     * NullPointerException when it is unboxed.
     */
    public static int max(Integer...args) {
        int max = args[0];
        for (int item : args) {
            max = Math.max(max, item);
        }

        return max;
    }
    /**
     * Clears preferences, then marks the app as a first start again. Stops both services, disables
     * the activity aliases, empties the database and refreshes the card. The local sign-out
     * broadcast is sent only when asked for.
     */
    public static void signOut(Context context, boolean isSendBroadcast) {
        HarmonySharedPreferences.getInstance(context).clearPrefs();
        HarmonySharedPreferences.getInstance(context).setFirstStart();
        context.stopService(new Intent(context, EndpointStateService.class));
        context.stopService(new Intent(context, HarmonyService.class));
        ApplicationManager.getInstance(context).disableAllActivityAlias();

        DatabaseManager.getInstance(context).clearDatabase();
        Utils.sendBroadcastUpdateCard(context);
        if (isSendBroadcast) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sony.dtv.actionmenu.plugin.harmony.intent.action.SIGN_OUT"));
        }
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // 1.8f is a float widened to double, so results can differ slightly from an exact 1.8. 212
        // gives about 100.
        return (fahrenheit - 32) / 1.8f;
    }

    public static double celsiusToFahrenheit(double celsius) {
        return ((celsius * 1.8f) + 32);
    }

    public static String capitalizeFirstLetter(String string) {
        if (!TextUtils.isEmpty(string)) {
            // Uppercases only the first character using the default locale. Null or empty input is
            // returned unchanged.
            return string.substring(0, 1).toUpperCase() + string.substring(1);
        }
        return string;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls getActiveNetworkInfo twice. The second result is the one whose isConnected is
        // checked.
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }
}
