/*
 * Holds four process-wide int counters in static fields, so every caller shares one set of values
 * rather than each having its own.
 */
package com.dorsazo.app.InfoItem;

public class CountItem {

	/**
	 * All four counters start at 0 and are only overwritten by their setters. Nothing here keeps
	 * total_count consistent with the other three.
	 */
	private static int total_count = 0;
	private static int record_count = 0;
	private static int sent_count = 0;
	private static int received_count = 0;

	public static int getReceived_count() {
		return received_count;
	}

	public static int getRecord_count() {
		return record_count;
	}

	public static int getSent_count() {
		return sent_count;
	}

	public static int getTotal_count() {
		return total_count;
	}

	public static void setReceived_count(int received_count) {
		CountItem.received_count = received_count;
	}

	public static void setRecord_count(int record_count) {
		CountItem.record_count = record_count;
	}

	public static void setSent_count(int sent_count) {
		CountItem.sent_count = sent_count;
	}

	public static void setTotal_count(int total_count) {
		CountItem.total_count = total_count;
	}

}
