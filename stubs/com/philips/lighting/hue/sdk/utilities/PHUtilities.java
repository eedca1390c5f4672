package com.philips.lighting.hue.sdk.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the light SDK's PHUtilities: converts a packed RGB colour to CIE x/y and back (sRGB
 * gamma with the wide gamut D65 matrix; the lamp model is not used, so no gamut is applied), and
 * parses the bridge's date and time strings in the default time zone.
 */
public class PHUtilities {

    /**
     * Returns {x, y} of the colour. Black has no chromaticity and gives the D65 white point.
     */
    public static float[] calculateXY(int color, String model) {
        final double red = toLinear(((color >> 16) & 0xFF) / 255.0);
        final double green = toLinear(((color >> 8) & 0xFF) / 255.0);
        final double blue = toLinear((color & 0xFF) / 255.0);

        final double x = red * 0.649926 + green * 0.103455 + blue * 0.197109;
        final double y = red * 0.234327 + green * 0.743075 + blue * 0.022598;
        final double z = green * 0.053077 + blue * 1.035763;
        final double sum = x + y + z;
        if (sum == 0) {
            return new float[] {0.3127f, 0.3290f};
        }
        return new float[] {(float) (x / sum), (float) (y / sum)};
    }

    /**
     * Returns the opaque colour of {x, y} at full brightness, scaled so its largest channel is 255.
     */
    public static int colorFromXY(float[] xy, String model) {
        final double y = 1.0;
        final double x = y / xy[1] * xy[0];
        final double z = y / xy[1] * (1.0 - xy[0] - xy[1]);

        // The inverse of the matrix in calculateXY.
        double red = Math.max(0, x * 1.611757 - y * 0.202805 - z * 0.302298);
        double green = Math.max(0, -x * 0.509057 + y * 1.411914 + z * 0.066070);
        double blue = Math.max(0, x * 0.026086 - y * 0.072353 + z * 0.962086);
        final double max = Math.max(red, Math.max(green, blue));
        if (max > 1) {
            red /= max;
            green /= max;
            blue /= max;
        }
        return 0xFF000000 | toChannel(red) << 16 | toChannel(green) << 8 | toChannel(blue);
    }

    /**
     * Parses "yyyy-MM-ddTHH:mm:ss"; returns null when the string does not match.
     */
    public static Date stringToDate(String date) {
        return parse("yyyy-MM-dd'T'HH:mm:ss", date);
    }

    /**
     * Parses "HH:mm:ss", with or without a leading 'T'; returns null when the string does not match.
     */
    public static Date stringToDateForTime(String time) {
        return parse("HH:mm:ss", time.startsWith("T") ? time.substring(1) : time);
    }

    private static Date parse(String pattern, String text) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static double toLinear(double value) {
        return value > 0.04045 ? Math.pow((value + 0.055) / 1.055, 2.4) : value / 12.92;
    }

    private static int toChannel(double linear) {
        final double value = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        return (int) Math.round(Math.min(1, value) * 255);
    }
}
