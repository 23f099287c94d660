/*
 * Turns epoch timestamps into display strings (full date-times, dates, "X前" relative labels,
 * chat-style notification times, weekday names) and converts "H:M:S" strings and durations. Long
 * parameters are milliseconds, while most String timestamps are seconds and are multiplied by 1000
 * before formatting. The methods keep no state. Each builds its own SimpleDateFormat, except
 * getTime(long, SimpleDateFormat), which uses the caller's. Most format in the default time zone,
 * but daysBetween and getLongtoHMD use UTC.
 */
package com.zalnera.waiyutu.utils;

import android.util.Log;

import cn.zalnera.Dlog;
import util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 显示各种格式时间
 * 
 */
public class TimeUtils {


	/**
	 * 将long类型转换为String格式
	 * @param time
	 * @return
	 */

	public static String getTime(long time, SimpleDateFormat formatter) {

		// The caller's formatter is used as is, including its time zone and locale.
		Date date = new Date(time);
		return formatter.format(date);
	}

	/**
	 * 将long类型转换为String格式
	 * @param time
	 * @return
	 */

	public static String getTime(long time) {

		// A new formatter is made on each call, with the default zone and locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(time);

		return formatter.format(date);
	}

	/**
	 * 获取当前long类型时间
	 * @return
	 */
	public static long getCurrentTimeInLong() {
		return System.currentTimeMillis();
	}

	/**
	 * 获取当前String类型时间
	 * @return
	 */
	public static String getCurrentTimeInString() {
		return getTime(getCurrentTimeInLong());
	}


	/**
	 * Only the calendar-day part of the current time is returned, in the default zone.
	 */
	public static String getCurrentTimeInDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return getTime(getCurrentTimeInLong(), formatter);
	}


	/**
	 * 获取当前String类型时间
	 * @param formatter
	 * @return
	 */
	public static String getCurrentTimeInString(SimpleDateFormat formatter) {
		return getTime(getCurrentTimeInLong(), formatter);
	}


	public static int daysBetween(String day1, String day2) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// With UTC, midnight-to-midnight differences are exact multiples of 86400000 ms, so no
		// daylight-saving shift skews the division. For example, two days apart gives 172800000 /
		// 86400000 = 2, and swapping the arguments gives -2.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance();
		cal.setTime(sdf.parse(day1));
		long time1 = cal.getTimeInMillis();
		cal.setTime(sdf.parse(day2));
		long time2 = cal.getTimeInMillis();


		long between_days=(time2-time1)/(1000*3600*24);


		// Going through a String means a result outside int range throws NumberFormatException
		// instead of wrapping.
		return Integer.parseInt(String.valueOf(between_days));
	}


	/**
	 * 求给定时间与当前时间的相差
	 *
	 * @param date 秒级时间戳
	 * @return
	 */
	public static String getdate(String date) {

		StringBuffer sb = new StringBuffer();
		// date is in seconds, so it is scaled to milliseconds before subtracting it from the
		// current time.
		long t = Long.parseLong(date);
		long time = System.currentTimeMillis();
		long time2 =System.currentTimeMillis()-t*1000; // 相差毫秒数
		Dlog.d("zhy","getdate: "+time+"/"+t*1000);

		// time2/1000 is integer division, so second is the floor, while the other units use float
		// division and then a ceiling. For 90000 ms: second=90, minute=ceil(1.5)=2, hour=1, day=1.
		long second = (long)Math.ceil(time2/ 1000);
		long minute = (long)Math.ceil(time2/60/1000f);
		long hour = (long)Math.ceil(time2/60/60/1000f);
		long day = (long)Math.ceil(time2/24/60/60/1000f);
		Dlog.d("zhy", "getdate: "+time2+"/"+second+"/"+minute+"/"+hour+"/"+day);
		// A ceiling minus one approximates the whole units elapsed. In the 90 s example day-1 and
		// hour-1 are 0, so the minute branch gives "1分钟".
		if((day-1)>0){
			sb.append((day-1)+"天");
		}else if((hour-1)>0){
			// hour reaches 24 only when more than 23 hours but at most a day have elapsed.
			if(hour>=24){
				sb.append("1天");
			}else {
				sb.append((hour-1)+"小时");
			}
		}else if((minute-1)>0){
			if(minute==60){
				sb.append("1小时");
			}else {
				sb.append((minute-1)+"分钟");
			}
		}else if((second-1)>0){
			// Exactly 60000 ms gives minute=ceil(1.0)=1, so it falls through to here with
			// second=60.
			if(second==60){
				sb.append("1分钟");
			}else {
				sb.append((second-1)+"秒");
			}
		}else {
			// Also reached for timestamps in the future, where time2 is negative.
			sb.append("刚刚");
		}
		if(!sb.toString().equals("刚刚")){
			sb.append("前");
		}
		return sb.toString();
	}

	/**
	 * 获取回顾的时间显示
	 * @param oldTimeStr long时间戳
	 * @param ifAddBefore 是否加后缀
	 * @return String，返回后缀
	 */
	public static String getReviewTimeSuffix(String oldTimeStr, boolean ifAddBefore) {
		StringBuilder result = new StringBuilder();
		double oldTime = Double.parseDouble(oldTimeStr);
		// oldTimeStr is in seconds, so the current time is converted to fractional seconds.
		double time = System.currentTimeMillis() / 1000.0 - oldTime;
		boolean ifAdd = false;

		if (time < 60) {
			ifAdd = true;
			result.append("1分钟");
		} else if (time < 60 * 60) {
			ifAdd = true;
			// %.0f rounds half up, so 90 s gives 1.5 and then "2分钟".
			result.append(String.format(Locale.getDefault(), "%.0f分钟", (time / 60)));
		} else if (time < 60 * 60 * 24) {
			ifAdd = true;
			result.append(String.format(Locale.getDefault(), "%.0f小时", (time / 3600)));
		} else if (time < 60 * 60 * 24 * 30) {
			ifAdd = true;
			result.append(String.format(Locale.getDefault(), "%.0f天", (time / (3600 * 24))));
		} else {
			SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd");
			String date_str = time_format.format(new Date((long) (oldTime * 1000)));
			result.append(date_str);
		}

		if (ifAddBefore && ifAdd) {
			result.append("前");
		}
		return result.toString();
	}


	/**
	 * 显示时间
	 * @param date
	 * @return
	 */
	public static String getStrTime(String date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A non-numeric input throws NumberFormatException to the caller here, unlike getStrDate
		// and getStrMD, which return null.
		date = formatter.format(new Date(Long.valueOf(date) * 1000L));

		return date;
	}


	/**
	 * 显示日期
	 * @param date
	 * @return
	 */
	public static String getStrDate(String date) {

		String strDate = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			strDate = formatter.format(Long.valueOf(date) * 1000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDate;
	}


	/**
	 * 显示月日
	 * @param date
	 * @return
	 */
	public static String getStrMD(String date) {

		String strDate = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd", Locale.getDefault());
			strDate = formatter.format(Long.valueOf(date) * 1000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDate;
	}


	/**
	 * 字符串时间转化为long
	 * @param date
	 * @return
	 */
	public static Long getStrToLong(String date) {

		Long longDate = null;

		// The input needs at least three colon-separated parts, and seconds may be fractional. For
		// example, "01:02:03.5" gives (3600+120)*1000+3500 = 3723500.
		String[] timeArr = date.split(":");

		Long hour = Long.valueOf(timeArr[0]);
		Long min = Long.valueOf(timeArr[1]);
		double sec = Double.parseDouble(timeArr[2]);
		longDate = ((hour*3600) + (min*60))*1000 + (long) (sec * 1000);


		return longDate;
	}

	/**
	 * 毫秒转化为时分秒或者分秒
	 * @param date  毫秒
	 * @return
	 */
	public static String getLongtoHMD(Long date) {
		String strDate = null;
		try {
			String formatPattern = "mm:ss";
			// A null date throws on unboxing inside the try, so null is returned.
			if((date/1000/3600)>0){
				formatPattern = "HH:mm:ss";
			}
			SimpleDateFormat formatter = new SimpleDateFormat(formatPattern, Locale.getDefault());
			// UTC makes a millisecond duration format as a clock reading from the epoch. For
			// example, 3723500 gives "01:02:03". HH wraps at 24 hours.
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			strDate = formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDate;
	}

	/**
	 * 获取学习时间
	 * @param s  秒数
	 * @return
	 */
	public static String getLearnTime(String s) {
		String learn_time = "";
		if (StringUtils.isEmpty(s)||s.equals("0")) {
			learn_time = "";
		} else {
			int time = Integer.parseInt(s);
			if (time > 0 && time < 60) {
				learn_time = ",  "+"已学习" + time + "秒钟";
			} else if (time >= 60 && time < 60 * 60) {
				// Integer division truncates, so 125 gives "已学习2分钟".
				learn_time = ",  "+"已学习" +  time / 60 + "分钟";
			} else {
				learn_time = ",  "+"已学习" + time / 3600 + "小时";
			}
		}
		return learn_time;
	}

	/**
	 * 显示通知风格日期
	 * @param time
	 * @return
	 */
	public static String getNotiTime(long time) {

		String strDate = null;

		// This compares UTC epoch day numbers, not local calendar days, so near local midnight the
		// count can differ from the wall-clock day.
		int date = (int) (System.currentTimeMillis() / 1000 / 60 / 60 / 24 - time
				/ 1000 / 60 / 60 / 24);
		System.out.println(date);

		if (date > 7) {
			SimpleDateFormat sfd2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			strDate = sfd2.format(time);
		} else {


			switch (date) {
				case 0:
					SimpleDateFormat sfd = new SimpleDateFormat("HH:mm");
					strDate = sfd.format(time);
					break;
				case 2:
					SimpleDateFormat sfd1 = new SimpleDateFormat("HH:mm");
					strDate = "前天" + sfd1.format(time);
					break;

				case 1:
					SimpleDateFormat sfd2 = new SimpleDateFormat("HH:mm");
					strDate = "昨天" + sfd2.format(time);
					break;

				// Covers 3 to 7 days, and also negative counts for future times.
				default:
					SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm");
					String timeString = simpleFormat.format(time);
					strDate = getWeekOfDate(time) + timeString;
					break;
			}
		}


		return strDate;
	}




	public static String getWeekOfDate(long time) {
		Date dt = new Date(time);
		String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes weekDays from 星期日.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		Log.i("w", dt.toString() + w);
		return weekDays[w];
	}

}
