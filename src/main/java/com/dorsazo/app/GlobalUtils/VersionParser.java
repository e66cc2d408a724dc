/*
 * Compares dotted version strings and reads the app's own version name from the package manager.
 * getCompareTheSame counts the dots in each input and passes the count to makeSafeVersionString.
 * That pads each version to at least three dot-separated parts, and the first three numbers are
 * then compared in order. The three getters each ask PackageManager about the activity's own
 * package. On NameNotFoundException they print the stack trace and return an empty string.
 */
package com.dorsazo.app.GlobalUtils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionParser {

	/**
	 * Returns false only when the second version is strictly greater than the first, and true when
	 * the first is greater or equal. For example, "1.2" against "1.2.1": "1.2" is padded to
	 * "1.2.0", the third parts compare as 1 > 0, and the result is false. Only the first three
	 * parts are read, and a non-numeric part throws NumberFormatException.
	 */
	public static boolean getCompareTheSame(String versionNumber1_, String versionNumber2_) {

		// 判斷內容中有幾個小數點
		int count_1 = StringCheck.countCharInString(versionNumber1_, ".");
		int count_2 = StringCheck.countCharInString(versionNumber2_, ".");

		// 把字串最後一位為 "." 的 versionNumber 補 "0" 進去
		versionNumber1_ = VersionParser.makeSafeVersionString(versionNumber1_, count_1);
		versionNumber2_ = VersionParser.makeSafeVersionString(versionNumber2_, count_2);

		int num_1 = -1;
		int num_2 = -1;
		int num_3 = -1;
		int num_1_local = -1;
		int num_2_local = -1;
		int num_3_local = -1;

		String str1[] = versionNumber1_.split("\\.");
		num_1 = Integer.parseInt(str1[0]);
		String str2[] = versionNumber2_.split("\\.");
		num_1_local = Integer.parseInt(str2[0]);

		num_2 = Integer.parseInt(str1[1]);
		num_2_local = Integer.parseInt(str2[1]);

		num_3 = Integer.parseInt(str1[2]);
		num_3_local = Integer.parseInt(str2[2]);

		if (num_1_local > num_1) {
			return false;
		} else if (num_1_local < num_1) {
			return true;
		} else {
			if (num_2_local > num_2) {
				return false;
			} else if (num_2_local < num_2) {
				return true;
			} else {
				if (num_3_local > num_3) {
					return false;
				} else if (num_3_local < num_3) {
					return true;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * For example, "3." with a count of 1 first becomes "3.0". The loop then turns it into "3.0.0"
	 * and stops at two dots. The passed count only decides whether the loop runs at all. An empty
	 * string throws, because substring gets -1.
	 */
	public static String makeSafeVersionString(String versionCode_, int stringCount_) {
		String tempString = "";

		// 把字串最後一位為 "." 的 versionNumber 補 "0" 進去
		String s = versionCode_.substring(versionCode_.length() - 1);
		s = Character.toString(s.charAt(0));
		if (s.equals(".")) {
			tempString = versionCode_ + "0";
		} else {
			tempString = versionCode_;
		}

		// 只有一個 "." 也要補 ".0"
		int count = stringCount_;
		while (count < 2) {
			// 要小心字串裝是自補字
			tempString += ".0";
			// The count is taken again from tempString rather than incremented, so the loop stops
			// once the padded string itself holds two dots.
			count = StringCheck.countCharInString(tempString, ".");
		}
		return tempString;
	}

	// 版號小數點前中後
	public static String getFullVersionCode(Activity act_) {

		PackageInfo pInfo;
		String version = "";
		try {
			pInfo = act_.getPackageManager().getPackageInfo(act_.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	// 版號~~~~~~~~
	public static String getVersionCode(Activity act_) {

		PackageInfo pInfo;
		String version = "";
		try {
			pInfo = act_.getPackageManager().getPackageInfo(act_.getPackageName(), 0);
            String[] temp = pInfo.versionName.split("\\.");
            
            String front = temp[0];
            String middle = temp[1];
            String back = temp[2];
            String count = temp[3];
            version = front + "." + middle + "." + back;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	// 版號日期
	public static String getVersionDate(Activity act_) {

		PackageInfo pInfo;
		String version = "";
		try {
			pInfo = act_.getPackageManager().getPackageInfo(act_.getPackageName(), 0);
            String[] temp = pInfo.versionName.split("\\.");
            
            String front = temp[0];
            String middle = temp[1];
            String back = temp[2];
            // Returns only the fourth dot-separated part, so the same four-part versionName layout
            // is required.
            version = temp[3];
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

}
