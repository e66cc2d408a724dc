package com.dorsazo.app.custom_object;

import java.util.ArrayList;

/**
 * The cash coupons of one type (T553813), a group of CashCouponExpandableAdapter.
 */
public class WalletType {

	private String id;
	private String name;
	private String date;
	private int total;
	private ArrayList<Wallet> walletList;

	/**
	 * Takes from wallets those of the given type. The name is the first one's type name, the date
	 * the earliest validity date (yyyyMMdd) and the total the sum of the balances in the server's
	 * unit (hundredths, as T553807 comes), which the adapter divides by 100.
	 */
	public WalletType(String type, ArrayList<Wallet> wallets) {
		this.id = type;
		this.walletList = new ArrayList<Wallet>();
		for (Wallet wallet : wallets) {
			if (type == null || !type.equals(wallet.getType())) {
				continue;
			}
			walletList.add(wallet);
			if (name == null) {
				name = wallet.getType_name();
			}
			if (wallet.getDate() != null && (date == null || wallet.getDate().compareTo(date) < 0)) {
				date = wallet.getDate();
			}
			try {
				total += Integer.valueOf(wallet.getBalance()) * 100;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public int getTotal() {
		return total;
	}

	public ArrayList<Wallet> getWalletList() {
		return walletList;
	}
}
