package com.synotor.trivial.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the tasks and the database.
 */
public class Utils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String HEX = "0123456789abcdef";

    /**
     * Forbid external access
     */
    private Utils() {
    }

    /**
     * @return <code>true</code> for null or text with nothing but spaces
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * A value read from the database or the server counts as empty when it is missing (null or
     * "", which is what DBAdapter.getValue gives for a key with no row) or is the text "null",
     * which JSONObject.getString gives for a JSON null.
     */
    public static boolean isEmptyDB(String value) {
        return isEmpty(value) || value.trim().equalsIgnoreCase("null");
    }

    /**
     * Encodes a SavedValues value: the UTF-8 bytes of text, each XORed with the byte of key at the
     * same position (the key repeats), written as lowercase hex. The result holds only 0-9 and
     * a-f, so it can sit inside the quoted SQL literals of DB.INSERT_DEFAULT. DeXOR reverses it.
     */
    public static String XOR(String text, String key) {
        byte[] data = String.valueOf(text).getBytes(UTF8);
        byte[] keyBytes = key.getBytes(UTF8);
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int b = (data[i] ^ keyBytes[i % keyBytes.length]) & 0xff;
            sb.append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Decodes what XOR wrote with the same key. Text that is not in that form (null, odd length or
     * a character outside 0-9 and a-f), such as the plain rows of
     * DB.INSERT_DEFAULT_CROSS_PROMOTION, is returned unchanged.
     */
    public static String DeXOR(String text, String key) {
        if (text == null || text.length() % 2 != 0) {
            return text;
        }
        byte[] keyBytes = key.getBytes(UTF8);
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = HEX.indexOf(text.charAt(i * 2));
            int low = HEX.indexOf(text.charAt(i * 2 + 1));
            if (high < 0 || low < 0) {
                return text;
            }
            data[i] = (byte) (((high << 4) | low) ^ keyBytes[i % keyBytes.length]);
        }
        return new String(data, UTF8);
    }

    /**
     * Points as shown on screen: an empty value shows as 0, the rest as formatNumber gives it.
     */
    public static String formatPoints(String points) {
        return formatNumber(isEmptyDB(points) ? "0" : points);
    }

    /**
     * Groups the thousands with dots and drops any decimals, so "1234567" gives "1.234.567".
     * Text that is not a number is returned unchanged.
     */
    public static String formatNumber(String number) {
        try {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
            symbols.setGroupingSeparator('.');
            return new DecimalFormat("#,##0", symbols).format((long) Double.parseDouble(number.trim()));
        } catch (Exception e) {
            return number;
        }
    }

    /**
     * Measures a view that is not attached yet, as wide as the screen at most.
     */
    public static Point measureView(Context context, View view) {
        return measureView(context, 0, view);
    }

    /**
     * Measures a view that is not attached yet inside a parent of the given width (the screen's
     * width when it is not above 0), following the view's own layout params; its height is not
     * limited.
     *
     * @return the measured width (x) and height (y)
     */
    public static Point measureView(Context context, int width, View view) {
        if (width <= 0) {
            width = context.getResources().getDisplayMetrics().widthPixels;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int lpWidth = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.width;
        int lpHeight = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
        view.measure(
                ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0, lpWidth),
                ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, lpHeight));
        return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Converts dp to whole pixels for the screen's density.
     */
    public static int DpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Strips the accents from the letters, so "Zoë" gives "Zoe".
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Starts the installed app with the given package name.
     *
     * @return <code>false</code> when it is not installed or cannot be started
     */
    public static boolean openApp(String packageName, Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sizes the screen's main image (the logo) to a third of the shorter side of the screen in
     * height; its width follows from its layout.
     */
    public static void setMainImageSize(int id, Activity activity) {
        View view = activity.findViewById(id);
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = Math.min(metrics.widthPixels, metrics.heightPixels) / 3;
        view.setLayoutParams(params);
    }

    /**
     * Hands back the value as it is given; it is not decoded here.
     */
    public static String decryptValue(String value) {
        return value;
    }
}
