/*
 * Serializable holder for an image URL, a click URL, a title and two content strings. All five
 * start as empty strings, so the getters return "" rather than null until a value is set, although
 * a setter can still store null.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class HomeItem implements Serializable{
	private String ImageUrl = "";
	private String ClickUrl = "";
	private String Title = "";
	private String Content1 = "";
	private String Content2 = "";
	public String getClickUrl() {
		return ClickUrl;
	}
	public String getContent1() {
		return Content1;
	}
	public String getContent2() {
		return Content2;
	}
	public String getImageUrl() {
		return ImageUrl;
	}
	public String getTitle() {
		return Title;
	}
	public void setClickUrl(String clickUrl) {
		ClickUrl = clickUrl;
	}
	public void setContent1(String content1) {
		Content1 = content1;
	}
	public void setContent2(String content2) {
		Content2 = content2;
	}
	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}
	public void setTitle(String title) {
		Title = title;
	}
	
}
