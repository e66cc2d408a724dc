/*
 * A Serializable bean holding a display card number and five numeric-tag string fields, with plain
 * getters and setters.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class CardItem implements Serializable {

	/**
	 * Kept apart from the tag-numbered fields, and read and written through its own
	 * getDisplayCardNbr and setDisplayCardNbr pair.
	 */
	private String DisplayCardNbr;
	private String T029901;
	private String T029902;
	private String T029903;
	private String T029905;
	private String T029908;

	public String getDisplayCardNbr() {
		return DisplayCardNbr;
	}

	public String getT029901() {
		return T029901;
	}

	public String getT029902() {
		return T029902;
	}

	public String getT029903() {
		return T029903;
	}

	public String getT029905() {
		return T029905;
	}

	public String getT029908() {
		return T029908;
	}

	public void setDisplayCardNbr(String displayCardNbr) {
		DisplayCardNbr = displayCardNbr;
	}

	public void setT029901(String t029901) {
		T029901 = t029901;
	}

	public void setT029902(String t029902) {
		T029902 = t029902;
	}

	public void setT029903(String t029903) {
		T029903 = t029903;
	}

	public void setT029905(String t029905) {
		T029905 = t029905;
	}

	public void setT029908(String t029908) {
		T029908 = t029908;
	}

}
