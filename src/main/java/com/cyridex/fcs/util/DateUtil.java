package com.cyridex.fcs.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static final String DEFAULT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	public static String convertDate2String(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Text that does not parse gives null.
	 */
	public static Date convertString2Date(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Above 0 when first is later than second, 0 when equal, below 0 when earlier.
	 */
	public static int compareTime(Date first, Date second) {
		return first.compareTo(second);
	}
}
