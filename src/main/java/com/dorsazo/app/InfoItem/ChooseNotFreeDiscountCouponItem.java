/*
 * A Serializable bean for one coupon entry: titles, expiry, counter and image URL, all kept as
 * strings with plain getters and setters.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class ChooseNotFreeDiscountCouponItem implements Serializable {

	private String CouponTitle;
	private String PointTitle;
	private String ExpDate;
	/**
	 * Stored as a String, so a caller that needs a number must parse it.
	 */
	private String Counter;
	private String ImgUrl;

	public String getCounter() {
		return Counter;
	}

	public String getCouponTitle() {
		return CouponTitle;
	}

	public String getExpDate() {
		return ExpDate;
	}

	public String getImgUrl() {
		return ImgUrl;
	}

	public String getPointTitle() {
		return PointTitle;
	}

	public void setCounter(String counter) {
		Counter = counter;
	}

	public void setCouponTitle(String couponTitle) {
		CouponTitle = couponTitle;
	}

	public void setExpDate(String expDate) {
		ExpDate = expDate;
	}

	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}

	public void setPointTitle(String pointTitle) {
		PointTitle = pointTitle;
	}

}
