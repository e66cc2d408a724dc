/*
 * Splits BirthdayItem lists by comparing T554914 with T554917. Both methods return a new list in
 * the source order and leave the source unchanged. An item whose T554914 is present but matches
 * neither T554917 nor the card number ends up in neither list.
 */
package com.dorsazo.app.InfoItem;

import java.util.ArrayList;

public class BirthdayItemFilter {

	public static ArrayList<BirthdayItem> filterMainItem(ArrayList<BirthdayItem> sourceList_) {

		ArrayList<BirthdayItem> list = new ArrayList<BirthdayItem>();

		for (int i = 0; i < sourceList_.size(); i++) {
			String recieverID = sourceList_.get(i).getT554914();
			String senderID = sourceList_.get(i).getT554917();
			// The literal text "null" is treated the same as a missing value.
			boolean needFilter = recieverID != null && !recieverID.isEmpty() && !recieverID.equals("null");

			if (needFilter) {
				if (recieverID.equals(senderID)) {
					list.add(sourceList_.get(i));
				}
			} else {
				list.add(sourceList_.get(i));
			}
		}

		return list;
	}

	/**
	 * Keeps items whose T554914 is present, differs from T554917 and equals cardNum_. For example,
	 * T554914 "A", T554917 "B" and cardNum_ "A" is kept here but dropped by filterMainItem.
	 * cardNum_ must not be null, because equals is called on it.
	 */
	public static ArrayList<BirthdayItem> filterMultipleItem(String cardNum_, ArrayList<BirthdayItem> sourceList_) {

		ArrayList<BirthdayItem> list = new ArrayList<BirthdayItem>();

		for (int i = 0; i < sourceList_.size(); i++) {
			String recieverID = sourceList_.get(i).getT554914();
			String senderID = sourceList_.get(i).getT554917();
			boolean needFilter = recieverID != null && !recieverID.isEmpty() && !recieverID.equals("null");

			if (needFilter) {
				if (!recieverID.equals(senderID)) {
					if (cardNum_.equals(recieverID)) {
						list.add(sourceList_.get(i));
					}
				}
			}
		}

		return list;
	}
}
