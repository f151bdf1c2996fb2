package ag.bot.aris.tools;

import android.graphics.Color;
import android.net.Uri;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small shared helpers: time constants in ms (int, as callers pass them to int parameters) and
 * null-safe text handling.
 */
public class T {
    public static final int SEC = 1000;
    public static final int SEC_2 = 2 * SEC;
    public static final int SEC_5 = 5 * SEC;
    public static final int SEC_10 = 10 * SEC;
    public static final int SEC_15 = 15 * SEC;
    public static final int MIN = 60 * SEC;
    public static final int MIN_5 = 5 * MIN;
    public static final int MIN_10 = 10 * MIN;
    public static final int HOUR = 60 * MIN;
    public static final int DAY = 24 * HOUR;

    /** True when both are null or equal. */
    public static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for null or "". */
    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when url has origin's scheme, host and port (a page's origin, as a WebView gives it). */
    public static boolean sameOrigin(Uri origin, String url) {
        Uri u = Uri.parse(url == null ? "" : url);
        return (origin.getScheme() + "://" + origin.getHost() + ":" + origin.getPort())
                .equalsIgnoreCase(u.getScheme() + "://" + u.getHost() + ":" + u.getPort());
    }

    /** The number in s (trimmed), or 0 when s is null or no number. */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The number in s (trimmed), or 0 when s is null or no number. */
    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** A colour such as "#000000" or "#80ff0000"; black when s is no colour. */
    public static int parseColor(String s) {
        try {
            return Color.parseColor(s.trim());
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /** The stack trace as text, cut to at most max characters. */
    public static String throwableToString(Throwable t, int max) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        return s.length() > max ? s.substring(0, max) : s;
    }
}
