/*
 * Small string helpers: a null-or-empty test, an int parse that falls back to 0, and left
 * zero-padding.
 */
package com.cyridex.fcs.common;

public class StringUtil {
	public static boolean stringIsBlank(String temp) {
		if (temp == null || "".equals(temp))
			return true;
		else
			return false;
	}

	public static int parseInt(String src) {
		int result = 0;
		try {
			result = Integer.parseInt(src.trim());
		} catch (NumberFormatException e) {
			result = 0;
		}

		return result;
	}

	/**
	 * appendZero(7, 3) gives "007". Longer numbers are not cut, so appendZero(1234, 3) gives
	 * "1234".
	 */
	public static String appendZero(int index, int length) {
		String result = String.valueOf(index);

		int num = length - result.length();

		if (num > 0) {
			for (int i = 0; i < num; i++) {
				result = "0" + result;
			}
		}

		return result;
	}
}
