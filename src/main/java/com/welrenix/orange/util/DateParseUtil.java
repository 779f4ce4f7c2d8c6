/*
 * Turns timestamps and 'yyyy-MM-dd' strings into Chinese display text: today and yesterday become
 * 今天 and 昨天, and other days become a full or a month-day date. Results pass through static fields
 * shared by every caller. getTimeText leaves its time in the static calendar, which
 * getCurrentTimeText then formats as a saved-on date. convertDate fills the pub and current
 * fields, through currentDate, before comparing them. Creating an instance resets that calendar to
 * the current time.
 */
package com.welrenix.orange.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateParseUtil {
	private static int pubYear;
	private static int pubMonth;
	private static int pubDay;
	private static int pubHour;
	private static int pubMinute;
	private static int currentYear;
	private static int currentMonth;
	private static int currentDay;
	/**
	 * Holds whichever came later: the time last given to getTimeText or the time of the last
	 * construction.
	 */
	private static Calendar calendar = Calendar.getInstance();

	public DateParseUtil() {
		super();
		calendar = Calendar.getInstance();
	}

	public static String getTimeText(long times) {
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());

		Calendar wb = Calendar.getInstance();
		wb.setTimeInMillis(times);

		calendar.setTimeInMillis(times);

		// Both calendars move to the start of their day, so the rounded division counts whole
		// days, a day shortened or lengthened by daylight saving too: 0 means today and -1 means
		// yesterday. Future times fall to the full-date branch.
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.MILLISECOND, 0);
		wb.set(Calendar.HOUR_OF_DAY, 0);
		wb.set(Calendar.SECOND, 0);
		wb.set(Calendar.MINUTE, 0);
		wb.set(Calendar.MILLISECOND, 0);
		int days = (int) Math.round((wb.getTimeInMillis() - now.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));

		String str;
		// A time of 9:05 yesterday gives '昨天 09：05', with a full-width colon.
		if (days == 0 || days == -1) {
			pubHour = calendar.get(Calendar.HOUR_OF_DAY);
			pubMinute = calendar.get(Calendar.MINUTE);
			if (days == 0) {
				str = "今天";
			} else {
				str = "昨天";
			}
			String hours = pubHour + "";
			if (pubHour < 10) {
				hours = "0" + hours;
			}
			String minutes = pubMinute + "";
			if (pubMinute < 10) {
				minutes = "0" + minutes;
			}
			str += " " + hours + "：" + minutes;
		} else {
			pubMonth = calendar.get(Calendar.MONTH) + 1;
			pubDay = calendar.get(Calendar.DAY_OF_MONTH);
			String month = pubMonth + "";
			if (pubMonth < 10) {
				month = "0" + month;
			}
			String day = pubDay + "";
			if (pubDay < 10) {
				day = "0" + day;
			}
			// Other days show the year followed by the padded month and day: month 3, day 5 gives
			// the year plus '-03-05'.
			str = calendar.get(Calendar.YEAR) + "-" + month + "-" + day;
		}
		return str;
	}

	/**
	 * Formats whatever time the static calendar holds, so the result follows the last getTimeText
	 * call or construction, not the current moment.
	 */
	public String getCurrentTimeText() {
		String year = String.valueOf(calendar.get(Calendar.YEAR));

		String month = String.valueOf((calendar.get(Calendar.MONTH) + 1));
		if (month.length() == 1) {
			month = "0" + month;
		}
		String day = String.valueOf((calendar.get(Calendar.DAY_OF_MONTH)));
		if (day.length() == 1) {
			day = "0" + day;
		}
		return "收藏时间："+year + "-" + month + "-" + day;
	}

	public String formatDate(String data, String writer) {
		String formatDate;
		// Null or blank data leaves the date out; a string convertDate cannot parse leaves an
		// empty time between the spaces.
		if (data == null) {
			formatDate = writer + "  " + "发表";
		} else if (data.trim().equals("")) {
			formatDate = writer + "  " + "发表";
		} else {
			String time = convertDate(data);
			formatDate = writer + "  " + time + "  " + "发表";
		}
		return formatDate;
	}

	public static void currentDate() {
		Calendar calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	// 获取月份的第一天
	public static int getFirstDayofMonth(int sYear, int sMonth) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, sYear);
		c.set(Calendar.MONTH, sMonth);
		// For a Gregorian calendar this is 1 in every month, so the month passed in does not
		// change the result.
		return c.getActualMinimum(Calendar.DAY_OF_MONTH);
	}

	// 获取月份末一天
	public static int getEndDayofMonth(int sYear, int sMonth) {
		Calendar c = Calendar.getInstance();
		// Day 1 is set first so that, when today is the 31st, moving to a shorter month does not
		// roll into the next one; the month argument is 1-based, so 2 in a leap year gives 29.
		c.set(Calendar.DATE, 1);
		c.set(Calendar.YEAR, sYear);
		c.set(Calendar.MONTH, sMonth - 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	// 格式化时间
	public static String convertDate(String pubDate) {
		String date = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date pub = null;
		// Unparseable input leaves pub null, and the method returns an empty string.
		try {
			pub = simpleDateFormat.parse(pubDate);
		} catch (Exception e) {
		}
		if (pub == null) {
			date = "";
			return date;
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(pub);
			pubYear = calendar.get(Calendar.YEAR);
			pubMonth = calendar.get(Calendar.MONTH) + 1;
			pubDay = calendar.get(Calendar.DAY_OF_MONTH);
			currentDate();
			if (currentYear == pubYear) {
				if (currentMonth == pubMonth) {
					if (currentDay == pubDay) {
						return "今天";
					} else if ((currentDay - 1) == pubDay) {
						return "昨天";
					} else {
						return pubMonth + "月" + pubDay + "日";
					}
				} else if ((currentMonth - 1) == pubMonth) {
					// Today being the 1st of a month and the published day being the last of the
					// month before counts as yesterday: day 1 of month 5 against day 30 of month
					// 4.
					if ((currentDay == getFirstDayofMonth(currentYear,
							currentMonth))
							&& (pubDay == getEndDayofMonth(pubYear, pubMonth))) {
						return "昨天";
					} else {
						return pubMonth + "月" + pubDay + "日";
					}
				} else {
					return pubMonth + "月" + pubDay + "日";
				}
			} else if ((currentYear - 1) == pubYear) {
				// Across a year boundary, only December 31 against January 1 counts as yesterday.
				if ((currentMonth == 1) && (pubMonth == 12) && currentDay == 1
						&& pubDay == 31) {
					return "昨天";
				} else {
					return pubMonth + "月" + pubDay + "日";
				}
			} else {
				// Any other year, earlier or later, shows month and day without the year, such as
				// '3月5日'.
				return pubMonth + "月" + pubDay + "日";
			}
		}
	}

}
