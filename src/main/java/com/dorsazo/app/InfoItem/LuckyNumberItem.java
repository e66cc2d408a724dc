/*
 * Serializable holder for five string values tagged 557301 to 557305, set and read through plain
 * accessors. Nothing is validated, and an unset value reads back as null.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class LuckyNumberItem implements Serializable{
	private String T557301;
	private String T557302;
	private String T557303;
	private String T557304;
	private String T557305;
	public String getT557301() {
		return T557301;
	}
	public String getT557302() {
		return T557302;
	}
	public String getT557303() {
		return T557303;
	}
	public String getT557304() {
		return T557304;
	}
	public String getT557305() {
		return T557305;
	}
	public void setT557301(String t557301) {
		T557301 = t557301;
	}
	public void setT557302(String t557302) {
		T557302 = t557302;
	}
	public void setT557303(String t557303) {
		T557303 = t557303;
	}
	public void setT557304(String t557304) {
		T557304 = t557304;
	}
	public void setT557305(String t557305) {
		T557305 = t557305;
	}
	
	
}
