/*
 * Serializable holder for five string values and one list of strings, tagged 555301 to 555306.
 * Values are set through setters and read back through getters, with no checks or conversion.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;
import java.util.ArrayList;

public class EDMInfoItem implements Serializable{
	private String T555301;
	/**
	 * The getter returns, and the setter stores, the same list object. Later changes a caller
	 * makes to that list show up in this item too. The field stays null until it is set.
	 */
	private ArrayList<String> T555302;
	private String T555303;
	private String T555304;
	private String T555305;
	private String T555306;
	
	public String getT555301() {
		return T555301;
	}
	public ArrayList<String> getT555302() {
		return T555302;
	}
	public String getT555303() {
		return T555303;
	}
	public String getT555304() {
		return T555304;
	}
	public String getT555305() {
		return T555305;
	}
	public String getT555306() {
		return T555306;
	}
	public void setT555301(String t555301) {
		T555301 = t555301;
	}
	public void setT555302(ArrayList<String> t555302) {
		T555302 = t555302;
	}
	public void setT555303(String t555303) {
		T555303 = t555303;
	}
	public void setT555304(String t555304) {
		T555304 = t555304;
	}
	public void setT555305(String t555305) {
		T555305 = t555305;
	}
	public void setT555306(String t555306) {
		T555306 = t555306;
	}
}
