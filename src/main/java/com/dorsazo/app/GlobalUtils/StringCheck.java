package com.dorsazo.app.GlobalUtils;

public class StringCheck {

	/** null gives "", any other string is returned as it is. */
	public static String checkStringNotNull(String str) {
		return (str == null) ? "" : str;
	}

	/** true when the string is one or more digits only. */
	public static boolean checkIsNumber(String str) {
		return (str != null) && str.matches("[0-9]+");
	}

	/** true when the string parses as an int, an optional sign included. */
	public static boolean checkIntegerOrNot(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** How many times target stands in str. */
	public static int countCharInString(String str, String target) {
		int count = 0;
		for (int i = str.indexOf(target); i >= 0; i = str.indexOf(target, i + target.length())) {
			count++;
		}
		return count;
	}
}
