/*
 * Holds one coupon record as plain strings, filled through setters and read back either through
 * getters or as one 5538 element from getT5538. Values are stored as given, with no parsing or
 * checking, so numeric and date fields stay text and each reader must parse them. WalletType reads
 * type, type_name, date and balance to group records and sum their balances.
 */
package com.dorsazo.app.custom_object;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;

/**
 * One cash coupon (a T5538 record of 207100). The amounts are kept as CheckBalanceAmountAsync
 * stores them; transferAmt is the amount chosen for a transfer to a friend and has no tag of its own.
 */
public class Wallet implements Serializable {
	private String card; //T553801
	private String avilableDate; //T553802
	private String id; //T553803
	private String name; //T553804
	private String topup_qty; //T553805
	private String redeem_qty; //T553806
	/**
	 * WalletType parses this with Integer.valueOf; a non-integer value is left out of the group
	 * total, and the error is only printed.
	 */
	private String balance; //T553807
	/**
	 * WalletType finds the earliest date by string compareTo, which matches date order only when
	 * every value has the same fixed-width form, such as yyyyMMdd.
	 */
	private String date; //T553808
	private String code; //T553809
	private String redeemed_point; //T553810
	private String redeemed_money; //T553811
	private String detail; //T553812
	/**
	 * WalletType groups records by exact equality on this value, so a record whose type differs
	 * only in spacing or case lands in another group.
	 */
	private String type; //T553813
	private String type_name; //T553814
	private String walletStartDate; //T553816
	private String check_code; //T553821
	private String recycle_status; //T553822
	/**
	 * Not written by getT5538, so a transfer amount never appears in the 5538 element.
	 */
	private String transferAmt;

	/**
	 * Builds the 5538 element in ascending tag order, like DiscountCouponItem.getT5549().
	 */
	public String getT5538() {
		// Tags go out in this fixed ascending order; 553815 and 553817 to 553820 are not written.
		return ConnectData.xmlTag("5538",
				ConnectData.xmlTagConstraintTag("553801", card) +
				ConnectData.xmlTagConstraintTag("553802", avilableDate) +
				ConnectData.xmlTagConstraintTag("553803", id) +
				ConnectData.xmlTagConstraintTag("553804", name) +
				ConnectData.xmlTagConstraintTag("553805", topup_qty) +
				ConnectData.xmlTagConstraintTag("553806", redeem_qty) +
				ConnectData.xmlTagConstraintTag("553807", balance) +
				ConnectData.xmlTagConstraintTag("553808", date) +
				ConnectData.xmlTagConstraintTag("553809", code) +
				ConnectData.xmlTagConstraintTag("553810", redeemed_point) +
				ConnectData.xmlTagConstraintTag("553811", redeemed_money) +
				ConnectData.xmlTagConstraintTag("553812", detail) +
				ConnectData.xmlTagConstraintTag("553813", type) +
				ConnectData.xmlTagConstraintTag("553814", type_name) +
				ConnectData.xmlTagConstraintTag("553816", walletStartDate) +
				ConnectData.xmlTagConstraintTag("553821", check_code) +
				ConnectData.xmlTagConstraintTag("553822", recycle_status));
	}

	/**
	 * card, avilableDate, code, check_code and recycle_status have setters but no getters, so
	 * getT5538 is the only way their values are read back.
	 */
	public void setCard(String card) {
		this.card = card;
	}

	public void setAvilableDate(String avilableDate) {
		this.avilableDate = avilableDate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTopup_qty() {
		return topup_qty;
	}

	public void setTopup_qty(String topup_qty) {
		this.topup_qty = topup_qty;
	}

	public String getRedeem_qty() {
		return redeem_qty;
	}

	public void setRedeem_qty(String redeem_qty) {
		this.redeem_qty = redeem_qty;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRedeemed_point() {
		return redeemed_point;
	}

	public void setRedeemed_point(String redeemed_point) {
		this.redeemed_point = redeemed_point;
	}

	public String getRedeemed_money() {
		return redeemed_money;
	}

	public void setRedeemed_money(String redeemed_money) {
		this.redeemed_money = redeemed_money;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType_name() {
		return type_name;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public String getWalletStartDate() {
		return walletStartDate;
	}

	public void setWalletStartDate(String walletStartDate) {
		this.walletStartDate = walletStartDate;
	}

	public void setCheck_code(String check_code) {
		this.check_code = check_code;
	}

	public void setRecycle_status(String recycle_status) {
		this.recycle_status = recycle_status;
	}

	public String getTransferAmt() {
		return transferAmt;
	}

	public void setTransferAmt(String transferAmt) {
		this.transferAmt = transferAmt;
	}
}
