/*
 * Maps the app key stored in MainApplication.pref to per-variant settings. These cover whether
 * Bluetooth is used and with which service and characteristic UUIDs, whether the navigation bar is
 * disabled, a web view background image and bottom padding, and whether a notification is shown
 * and with which title. Each getter checks a private key predicate and falls back to false, 0 or
 * null for any other key.
 */
package ag.bot.aris.tools;

import ag.bot.aris.MainApplication;
import ag.bot.aris.R;

public class MyCust {
  private static String UUID_O2TV_SERVICE = "57e940a8-6bbc-4ecd-9ef5-79d599210e29";
  private static String UUID_O2TV_CHARACT = "7df11b94-8f43-4061-9f65-d4b54627ef4a";
  private static String UUID_O2TV_SERVICE2 = "cbbfe0e1-f7f3-4206-84e0-84cbb3d09dfc";

  /**
   * True only for the key family tested by isO2TV; MyBLE checks this before any scan or write,
   * which keeps it away from the null UUIDs below.
   */
  public static boolean hasBle() {
    if (isO2TV()) {
      return true;
    }
    return false;
  }

  public static String getBleUuidService() {
    if (isO2TV()) {
      return UUID_O2TV_SERVICE;
    }
    // Null for other keys; callers must check hasBle first, since MyBLE passes these strings
    // straight to UUID parsing.
    return null;
  }

  public static String getBleUuidService2() {
    if (isO2TV()) {
      return UUID_O2TV_SERVICE2;
    }
    return null;
  }

  public static String getBleUuidCharact() {
    if (isO2TV()) {
      return UUID_O2TV_CHARACT;
    }
    return null;
  }

  public static boolean disableNavigationBar() {
    if (isSWSSK()) {
      return true;
    }
    return false;
  }

  public static boolean hasWvBack() {
    if (isSWSSK()) {
      return true;
    }
    return false;
  }

  /**
   * A drawable resource ID, with 0 meaning no image for other keys.
   */
  public static int getWvBackImage() {
    if (isSWSSK()) {
      return R.drawable.home_sw_1;
    }
    return 0;
  }

  public static int getWvPaddingBottom() {
    if (isSWSSK()) {
      return 200;
    }
    return 0;
  }

  /**
   * Only the key families of isO2DP and isO2TVTablet2 show a notification; getNotificationTitle
   * returns a title for the same two cases, checked in the same order.
   */
  public static boolean hasNotification() {
    if (isO2DP()) {
      return true;
    }
    if (isO2TVTablet2()) {
      return true;
    }
    return false;
  }

  public static String getNotificationTitle() {
    if (isO2DP()) {
      return "Zur\u00fcck zur Acme Ger\u00e4te-Info";
    }
    if (isO2TVTablet2()) {
      return "Zur\u00fcck zu den Acme Informationen";
    }
    return null;
  }

  /**
   * Besides the T.eq test, a key matches if it starts with the base key plus a dot, so a longer
   * key that only shares the first letters fails the prefix test.
   */
  private static boolean isO2TV() {
    final String aKey = MainApplication.pref.getAKey();
    if (T.eq(aKey, "o2.tv") || aKey.startsWith("o2.tv.")) {
      return true;
    }
    return false;
  }

  private static boolean isO2TVTablet2() {
    final String aKey = MainApplication.pref.getAKey();
    if (T.eq(aKey, "o2.tv.tablet2")) {
      return true;
    }
    return false;
  }

  private static boolean isO2DP() {
    final String aKey = MainApplication.pref.getAKey();
    // Unlike the other tests, this is a bare prefix check, so any key beginning with these letters
    // matches, with or without a following dot.
    if (aKey.startsWith("o2.dp")) {
      return true;
    }
    return false;
  }

  private static boolean isTreDP() {
    final String aKey = MainApplication.pref.getAKey();
    if (T.eq(aKey, "tre.dp") || aKey.startsWith("tre.dp.")) {
      return true;
    }
    return false;
  }

  private static boolean isSWSSK() {
    if (MainApplication.pref.isAKey("sw.ssk")) {
      return true;
    }
    return false;
  }
}
