package ag.bot.aris.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Klasy pomocnicza Timów
 * Czasy w formacie HHMM
 */

public class TT {

	public static String defaultTimestamp() {
		return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
	}
	
	public static String simpleTimestamp() {
		return formatDate(new Date(), "yyMMddHHmmss");
	}

	/**
	 * Formatuj dowolny format z Date
	 *
	 * @param date   data do zmiany
	 * @param format format jak new SimpleDateFormat("yyyyMMdd")
	 * @return data sformatowana
	 */
	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * Sprawdzenie, czy dzisiaj niedziela
	 *
	 * @return TRUE jeśli tak
	 */
	public static boolean isSunday() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	public static String nowTime() {
		return TT.formatDate(new Date(), "HH:mm:ss");
	}
	
	public static String nowDate() {
		return TT.formatDate(new Date(), "yy-MM-dd");
	}
		
	/**
	 * Czy czas teraz mieści się między podanymi
	 *
	 * @param from np 1015
	 * @param to np 1700
	 * @return true jeśli to jest godzina
	 */
	public static boolean timeBetween(int from, int to) {

		long now = System.currentTimeMillis();
		long fromInMills = getTime(from);
		long toInMills = getTime(to);

		return fromInMills < now && now < toInMills;
	}

	/**
	 * Czy teraz jest już po podanej Godzinie
	 *
	 * @param timeToCheck godzina w formacie HHMM, Czas porównywalny
	 * @return TRUE jeśli tak
	 */
	public static boolean timeAfter(int timeToCheck) {
		return timeAfter(timeToCheck, 0);
	}

	/**
	 * Czy teraz jest już po podanej Godzinie
	 *
	 * @param timeToCheck   godzina w formacie HHMM, Czas porównywalny
	 * @param offsetInMills o ile przesunąć (dodatni to minie więcej)
	 * @return TRUE jeśli tak
	 */
	public static boolean timeAfter(int timeToCheck, long offsetInMills) {
		long now = System.currentTimeMillis();
		return getTime(timeToCheck) + offsetInMills < now;
	}

	/**
	 * Czy teraz jest już przed podaną Godz
	 *
	 * @param timeToCheck godzina w formacie HHMM, Czas porównywalny
	 * @return TRUE jeśli tak
	 */
	public static boolean timeBefore(int timeToCheck) {
		return timeBefore(timeToCheck, 0);
	}

	/**
	 * Czy teraz jest już przed podaną Godz
	 *
	 * @param timeToCheck   godzina w formacie HHMM, Czas porównywalny
	 * @param offsetInMills o ile przesunąć (dodatni to minie więcej)
	 * @return TRUE jeśli tak
	 */
	public static boolean timeBefore(int timeToCheck, long offsetInMills) {
		long now = System.currentTimeMillis();
		return now < getTime(timeToCheck) + offsetInMills;
	}

	/**
	 * Zwróć najbliższe (w przyszłości) wystąpienie tego czasu
	 *
	 * @param time w formacie 1015
	 * @return czas w milisekundach epoch
	 */
	public static long nextTime(int time) {

		int hour = time / 100;
		int minute = time % 100;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getTime(hour, minute));
		Date clocktime = calendar.getTime();
		boolean past = clocktime.before(new Date());
		if (past) {
			// już minęło - jutro
			calendar.add(Calendar.DAY_OF_MONTH, +1);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Zwróć milisekundy połączone.
	 *
	 * @param time godzina w formacie 1114
	 * @return czas w formacie epoch jako długi ciąg
	 */
	public static long getTime(int time) {

		int hour = time / 100;
		int minute = time % 100;
		return getTime(hour, minute);
	}

	/**
	 * Zwróć milisekundy połączone.
	 *
	 * @param hour   godzina 01
	 * @param minute minuta 20
	 * @return czas w formacie epoch jako długi ciąg
	 */
	public static long getTime(int hour, int minute) {

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	private static void log(String s) {
		Alog.w("TT", s);
	}

}
