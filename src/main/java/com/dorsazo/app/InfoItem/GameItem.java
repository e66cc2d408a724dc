/*
 * Serializable holder for eight string values tagged 55B601 to 55B608, with one getter and one
 * setter per value and no checks, defaults or conversion. An unset value reads back as null.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class GameItem implements Serializable {

private String t55B601;
private String t55B602;
private  String t55B603;
private  String t55B604;
private String t55B605;
private  String t55B606;
private String t55B607;
private String t55B608;

	public String getT55B601() {
		return t55B601;
	}

	public String getT55B602() {
		return t55B602;
	}

	public String getT55B603() {
		return t55B603;
	}

	public String getT55B604() {
		return t55B604;
	}

	public String getT55B605() {
		return t55B605;
	}

	public String getT55B606() {
		return t55B606;
	}

	public String getT55B607() {
		return t55B607;
	}

	public String getT55B608() {
		return t55B608;
	}

	/**
	 * Each setter needs "this." because its parameter has the same name as the field; without it
	 * the parameter would be assigned to itself and the field would stay unchanged.
	 */
	public void setT55B601(String t55B601) {
		this.t55B601 = t55B601;
	}

	public void setT55B602(String t55B602) {
		this.t55B602 = t55B602;
	}

	public void setT55B603(String t55B603) {
		this.t55B603 = t55B603;
	}

	public void setT55B604(String t55B604) {
		this.t55B604 = t55B604;
	}

	public void setT55B605(String t55B605) {
		this.t55B605 = t55B605;
	}

	public void setT55B606(String t55B606) {
		this.t55B606 = t55B606;
	}

	public void setT55B607(String t55B607) {
		this.t55B607 = t55B607;
	}

	public void setT55B608(String t55B608) {
		this.t55B608 = t55B608;
	}
}
