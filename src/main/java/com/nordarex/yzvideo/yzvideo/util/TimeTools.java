/*
 * Formats second counts as zero-padded H:MM:SS text and turns a "yyyy-MM-dd HH:mm:ss" target time
 * into a countdown from now. TimeChange gives Chinese day/hour/minute/second text, and TimeRemain
 * goes through secToTime. Both return "0" once the target is not in the future, and both replace
 * very long spans with a fixed string.
 */
package com.nordarex.yzvideo.yzvideo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeTools {

	/**
	 * Example 3725 seconds: minute = 62 is not under 60, so hour = 1, minute = 2 and second = 3725
	 * - 3600 - 120 = 5, giving "01:02:05". Zero or negative input gives "00:00:00", and more than
	 * 2376 hours (99 days) gives "2376:59:59".
	 */
	public static String secToTime(int time) {
		String timeStr = null;
		int hour = 0;
		int minute = 0;
		int second = 0;
		if (time <= 0) {
			return "00:00:00";
		} else {
			minute = time / 60;
			if (minute < 60) {
				second = time % 60;
				timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":"
						+ unitFormat(second);
			} else {
				hour = minute / 60;
				if (hour > 2376) {
					return "2376:59:59";
				}
				minute = minute % 60;
				second = time - hour * 3600 - minute * 60;
				timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":"
						+ unitFormat(second);
			}
		}

		return timeStr;
	}

	/**
	 * Pads only 0 to 9 with a leading zero, so 7 becomes "07" while 123 and -3 come back as plain
	 * digits.
	 */
	public static String unitFormat(int i) {
		String retStr = null;
		if (i >= 0 && i < 10)
			retStr = "0" + Integer.toString(i);
		else
			retStr = "" + i;
		return retStr;
	}

	public static String TimeChange(String GiveTime) {
		String chinese;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		StringBuffer time = new StringBuffer();

		Calendar c = Calendar.getInstance(); // 当前日期
		Calendar givenCal = Calendar.getInstance(); // 给出的日期

		// A parse failure is only printed, and givenCal then keeps its own creation time, which is
		// just after c.
		try {
			Date d1 = df.parse(GiveTime);
			givenCal.setTime(d1);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if (c.compareTo(givenCal) >= 0) {
			chinese = String.valueOf(0);
		} else {
			long m = givenCal.getTimeInMillis() - c.getTimeInMillis(); // 相差毫秒
			System.out
					.println("------------------------------------------------------------------------------------------------------------------------------------------------------------------------"
							+ m);

			// 计算相差的日数、小时数、分钟数、秒数
			long day = m / (24 * 60 * 60 * 1000);
			long hour = (m / (60 * 60 * 1000) - day * 24);
			long min = ((m / (60 * 1000)) - day * 24 * 60 - hour * 60);
			long sec = (m / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

			if ((day >= 99)) {
				time.append("大于99天");
			} else if (day > 0) {
				time.append(day).append("天").append(hour).append("小时")
						.append(min).append("分").append(sec).append("秒");
			} else {
				if (hour > 0) {
					time.append(hour).append("小时").append(min).append("分")
							.append(sec).append("秒");
				} else {
					if (min > 0) {
						time.append(min).append("分").append(sec).append("秒");
					} else {
						time.append(sec).append("秒");
					}
				}
			}
			chinese = time.toString();
		}
		return chinese;
	}

	public static String TimeRemain(String GiveTime) {
		String chinese;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Calendar c = Calendar.getInstance(); // 当前日期
		Calendar givenCal = Calendar.getInstance(); // 给出的日期

		try {
			Date d1 = df.parse(GiveTime);
			givenCal.setTime(d1);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if (c.compareTo(givenCal) >= 0) {
			chinese = String.valueOf(0);
		} else {
			long m = givenCal.getTimeInMillis() - c.getTimeInMillis(); // 相差毫秒

			// 相差的天数
			long day = m / (24 * 60 * 60 * 1000);

			// A gap of exactly 99 days still passes here, and secToTime then caps any hour count
			// above 2376 to the same string.
			if ((day > 99)) {
				return "2376:59:59";
			} else {
				// m / 1000 fits in an int because the gap here is under 100 days.
				return secToTime((int) (m / 1000));
			}
		}
		return chinese;
	}

}
