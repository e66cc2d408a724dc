/*
 * Keeps a total play count, a played count, a start date and an end date as static ints. One set
 * of values is therefore shared by the whole process and by every caller, and each value reads 0
 * until it is set. The class is not Serializable and has no instance state.
 */
package com.dorsazo.app.InfoItem;

public class LuckyGameItem {
	private static int totalPlayCount;
	private static int didPlayedCount;
	private static int startDate;
	private static int endDate;
	public static int getDidPlayedCount() {
		return didPlayedCount;
	}
	public static int getEndDate() {
		return endDate;
	}
	public static int getStartDate() {
		return startDate;
	}
	public static int getTotalPlayCount() {
		return totalPlayCount;
	}
	public static void setDidPlayedCount(int didPlayedCount) {
		LuckyGameItem.didPlayedCount = didPlayedCount;
	}
	public static void setEndDate(int endDate) {
		LuckyGameItem.endDate = endDate;
	}
	public static void setStartDate(int startDate) {
		LuckyGameItem.startDate = startDate;
	}
	public static void setTotalPlayCount(int totalPlayCount) {
		LuckyGameItem.totalPlayCount = totalPlayCount;
	}
	
	
	
}
