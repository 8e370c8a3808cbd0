/*
 * Formats durations and countdowns as text. secToTime turns seconds into a zero-padded h:m:s
 * string with the help of unitFormat. TimeChange and TimeRemain parse a "yyyy-MM-dd HH:mm:ss"
 * target time and measure how far it lies ahead of now. TimeChange writes the gap as
 * day/hour/minute/second text, while TimeRemain passes the seconds on to secToTime; both return
 * "0" once the target is not in the future.
 */
package com.nordarex.wsviewhelpersdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeTools {

	/**
	 * 秒转为 hh:mm:ss，并给Hour，分，秒按2位数格式化
	 */
	public static String secToTime(int time) {
		String timeStr = null;
		int hour = 0;
		int minute = 0;
		int second = 0;
		// Zero and negative input both give "00:00:00".
		if (time <= 0) {
			return "00:00:00";
		} else {
			// Example: time 3725 gives minute 62, which is at least 60, so hour = 1, minute = 2
			// and second = 3725 - 3600 - 120 = 5, producing "01:02:05".
			minute = time / 60;
			if (minute < 60) {
				second = time % 60;
				timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":"
						+ unitFormat(second);
			} else {
				hour = minute / 60;

				// Anything over 2376 hours returns a fixed capped string instead of the real
				// value.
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
	 * 时，分，秒按2位数格式化
	 */
	public static String unitFormat(int i) {
		String retStr = null;
		// Only 0 to 9 are padded; negative numbers and numbers of 10 or more are returned without
		// padding.
		if (i >= 0 && i < 10) {
			retStr = "0" + Integer.toString(i);
		} else {
			retStr = "" + i;
		}
		return retStr;
	}

	public static String TimeChange(String GiveTime) {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		StringBuffer time = new StringBuffer();
		Calendar c1 = Calendar.getInstance();// 获得一个日历的实例
		Calendar c2 = Calendar.getInstance();
		try {
			// If parsing fails, c2 keeps the current time it was created with.
			Date date = df.parse(GiveTime);
			c2.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A target that is now or in the past returns "0".
		if (c1.compareTo(c2) >= 0) {
			return String.valueOf(0);
		} else {
			long day = 0;
			long hour = 0;
			long min = 0;
			long sec = 0;
			long l = 0l;
			l = c2.getTimeInMillis() - c1.getTimeInMillis();
			System.out
					.println("------------------------------------------------------------------------------------------------------------------------------------------------------------------------"
							+ l);
			// Each unit subtracts the larger units already counted. Example: l = 90,061,000 ms
			// gives day 1, hour 25 - 24 = 1, min 1501 - 1440 - 60 = 1 and sec 90061 - 86400 - 3600
			// - 60 = 1, which reads "1天1小时1分1秒".
			day = l / (24 * 60 * 60 * 1000);
			hour = (l / (60 * 60 * 1000) - day * 24);
			min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
			sec = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

			// The threshold here is 99 or more days, while TimeRemain caps only above 99 days.
			if (day >= 99) {
				time.append("大于99天");
			} else {
				if (day > 0) {

					time.append(day).append("天").append(hour).append("小时")
							.append(min).append("分").append(sec).append("秒");

				} else if (hour > 0) {

					time.append(hour).append("小时").append(min).append("分")
							.append(sec).append("秒");

				} else if (min > 0) {

					time.append(min).append("分").append(sec).append("秒");

				} else {
					time.append(sec).append("秒");
				}

			}

			return time.toString();
		}
	}
	
	public static String TimeRemain(String GiveTime) {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		Calendar c1 = Calendar.getInstance();// 获得一个日历的实例
		Calendar c2 = Calendar.getInstance();
		try {
			Date date = df.parse(GiveTime);
			c2.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (c1.compareTo(c2) >= 0) {
			return String.valueOf(0);
		} else {
			long l = c2.getTimeInMillis() - c1.getTimeInMillis();
			long day = l / (24 * 60 * 60 * 1000);
			if(day > 99){
				return "2376:59:59";
			}
			// With day at most 99, l/1000 stays under 8,640,000, so the int cast cannot overflow;
			// secToTime still caps results over 2376 hours.
			int i = (int)(l/1000);

			return secToTime(i);
		}
	}

}
