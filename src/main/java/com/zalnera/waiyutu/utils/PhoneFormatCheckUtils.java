/*
 * Checks whether a string is a phone number using full-match regular expressions: an 11-digit
 * mainland number or an 8-digit Hong Kong number, either being accepted.
 */
package com.zalnera.waiyutu.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PhoneFormatCheckUtils {
	/**
	 * 判断是否是联系电话，大陆号码或香港号码均可
	 */
	public static boolean isPhoneLegal(String str)throws PatternSyntaxException {
		return isChinaPhoneLegal(str) || isHKPhoneLegal(str);
	}
	/**
	 * 大陆手机号码11位数，1开头
	 */
	public static boolean isChinaPhoneLegal(String str) throws PatternSyntaxException {
		// Must be exactly 11 digits starting with 1, so 13800000000 passes but +8613800000000 or
		// 138 0000 0000 fails.
		String regExp = "^(1)\\d{10}$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(str);
		return m.matches();
	}
	/**
	 * 香港手机号码8位数，5|6|8|9开头
	 */
	public static boolean isHKPhoneLegal(String str) throws PatternSyntaxException {
		// The first digit must be 5, 6, 8 or 9; for example 91234567 passes.
		String regExp = "^(5|6|8|9)\\d{7}$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(str);
		return m.matches();
	}
		
}
