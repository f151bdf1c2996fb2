package ag.bot.aris;

import ag.bot.aris.tools.Alog;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class G {
	public static boolean DISABLE_ARIS_KIOSK_AND_PERMISSIONS = false;

	//******************  GLOBAL SETTINGS  *************************

	public static final boolean BUILD_DEBUG = BuildConfig.DEBUG;
	public static boolean isAppDebug = false;

	/**
	 * Evaluated once at class load, so it reflects the OS version at process start.
	 */
	public static String androidVersion = "android."+ Build.VERSION.RELEASE;
	/**
	 * G.init overwrites this with a literal version and the customer tag, so this value is seen
	 * only before init runs.
	 */
	public static String aris = "aris." + BuildConfig.VERSION_CODE;

	public static boolean isHuawei(){
		return Build.BRAND.toLowerCase().equals("huawei");
	}

	public static boolean isXiaomi(){
		return Build.BRAND.toUpperCase().equals("XIAOMI");
	}

	public static boolean isXiaomiMiMix35G(){
		return isXiaomi() && Build.MODEL.toUpperCase().equals("MI MIX 3 5G");}

	public static boolean isRockchip(){
		return Build.BRAND.toLowerCase().equals("rockchip");
	}

	public static boolean isRockchipPlayer(){
		return isRockchip() && Build.MODEL.toLowerCase().endsWith("_r");
	}

	public static boolean isWyst(){
		logW("isWyst: " + Build.BRAND);
		return Build.BRAND.toLowerCase().startsWith("wyst");
	}

	public static boolean isElcRK3288(){
		return Build.BRAND.toLowerCase().equals("elc") && Build.MODEL.toLowerCase().equals("rk3288");
	}

	public static boolean allowScreenOff(){
		return !isElcRK3288();
	}

	public static boolean allowLocation(){
		return !isRockchip() && !isWyst();
	}

	public static boolean allowDeviceAdmin(){
		return !isWyst();
	}

	//******************  INFO  *************************

	public static String infoAndroidId, infoWifiSSID, infoStorageSize, infoRamSize, infoBatteryLevel, infoBatteryTemp, infoScreenSize, infoWifiLevel, infoLocation;
	public static String infoLanguage = Locale.getDefault().getLanguage();
	public static String device = Build.BRAND + " " + Build.MODEL;

	//******************  SETTINGS  *************************

	public static void init(){
		// Must run after Cust.init so custTag is set. The version number is written out here
		// rather than taken from BuildConfig, so it has to be kept in step by hand.
		G.aris = "aris.295" + "." + Cust.custTag;
		Log.e("aris", "Debug: " + BUILD_DEBUG);
	}

	public static void debug(String s){
		MainApplication.pref.addDebug(s);
	}

	public static long deviceJitterMs(long periodMs){
		// Spreads ping start times per device over one period, e.g. a period of 600000 ms gives an
		// offset from 0 to 599999 ms. infoAndroidId must be set before this is called, and
		// periodMs must be nonzero.
		return Math.abs(infoAndroidId.hashCode()) % periodMs;
	}

	public static final String URL_EMPTY2 = "file:///android_asset/empty.html";

	private static final int STATUS_COLOR_GREEN = 0xFF00cc00;
	private static final int STATUS_COLOR_RED = 0xFFff0000;
	/**
	 * Opaque ARGB colours, green when connected and red otherwise.
	 */
	public static int getStatusConnectionColor(boolean isConnected){
		return (isConnected) ? STATUS_COLOR_GREEN : STATUS_COLOR_RED;
	}

	private static void setTestDevice(){
		infoStorageSize = "256";
	}

	private static void logW(String s){
		Alog.w("GG", s);
	}
}
