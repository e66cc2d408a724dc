/*
 * Holds thirteen string values, tagged 557901 to 557913, filled through setters and used in two
 * ways. getT5579 renders them through ConnectData into one string under tag 5579, and getItemLog
 * writes them to the debug log. Both methods read the fields only through the getters, in
 * ascending tag order, and change nothing, so they reflect whatever the setters last stored.
 */
package com.dorsazo.app.InfoItem;

import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;

public class GiftUsageHistoryItem implements Serializable{
	/**
	 * Every field stays null until its setter runs, and nothing here validates or trims the stored
	 * text.
	 */
	private String T557901;
	private String T557902;
	private String T557903;
	private String T557904;
	private String T557905;
	private String T557906;
	private String T557907;
	private String T557908;
	private String T557909;
	private String T557910;
	private String T557911;
	private String T557912;
	private String T557913;

	
	/**
	 * Prints one line per field under the log tag "###", framed by two separator lines. An unset
	 * field appears as null because string concatenation turns a null reference into that text.
	 */
	public void getItemLog(){
		Log.d("###", "=======================");
		Log.d("###", "T557901 = "+getT557901());
		Log.d("###", "T557902 = "+getT557902());
		Log.d("###", "T557903 = "+getT557903());
		Log.d("###", "T557904 = "+getT557904());
		Log.d("###", "T557905 = "+getT557905());
		Log.d("###", "T557906 = "+getT557906());
		Log.d("###", "T557907 = "+getT557907());
		Log.d("###", "T557908 = "+getT557908());
		Log.d("###", "T557909 = "+getT557909());
		Log.d("###", "T557910 = "+getT557910());
		Log.d("###", "T557911 = "+getT557911());
		Log.d("###", "T557912 = "+getT557912());
		Log.d("###", "T557913 = "+getT557913());
		Log.d("###", "=======================");
	}
	/**
	 * Builds the body by calling ConnectData.xmlTagConstraintTag once per field with that field's
	 * tag, for example "557901" with getT557901(), and appends the results to one buffer in
	 * ascending order. The full buffer is then passed to ConnectData.xmlTag with tag 5579, so the
	 * outer tag wraps all thirteen pieces. A new field must be added both here and in getItemLog
	 * before it is sent and logged.
	 */
	public String getT5579(){
		StringBuffer sb = new StringBuffer();
		sb.append(ConnectData.xmlTagConstraintTag("557901", getT557901()));
		sb.append(ConnectData.xmlTagConstraintTag("557902", getT557902()));
		sb.append(ConnectData.xmlTagConstraintTag("557903", getT557903()));
		sb.append(ConnectData.xmlTagConstraintTag("557904", getT557904()));
		sb.append(ConnectData.xmlTagConstraintTag("557905", getT557905()));
		sb.append(ConnectData.xmlTagConstraintTag("557906", getT557906()));
		sb.append(ConnectData.xmlTagConstraintTag("557907", getT557907()));
		sb.append(ConnectData.xmlTagConstraintTag("557908", getT557908()));
		sb.append(ConnectData.xmlTagConstraintTag("557909", getT557909()));
		sb.append(ConnectData.xmlTagConstraintTag("557910", getT557910()));
		sb.append(ConnectData.xmlTagConstraintTag("557911", getT557911()));
		sb.append(ConnectData.xmlTagConstraintTag("557912", getT557912()));
		sb.append(ConnectData.xmlTagConstraintTag("557913", getT557913()));
		// The wrap happens after the last append; moving this call earlier would leave later
		// pieces outside tag 5579.
		return ConnectData.xmlTag("5579", sb.toString());
	}
	public String getT557901() {
		return T557901;
	}
	public String getT557902() {
		return T557902;
	}
	public String getT557903() {
		return T557903;
	}
	public String getT557904() {
		return T557904;
	}
	public String getT557905() {
		return T557905;
	}
	public String getT557906() {
		return T557906;
	}
	public String getT557907() {
		return T557907;
	}
	public String getT557908() {
		return T557908;
	}
	public String getT557909() {
		return T557909;
	}
	public String getT557910() {
		return T557910;
	}
	public String getT557911() {
		return T557911;
	}
	public String getT557912() {
		return T557912;
	}
	public String getT557913() {
		return T557913;
	}
	public void setT557901(String t557901) {
		T557901 = t557901;
	}
	public void setT557902(String t557902) {
		T557902 = t557902;
	}
	public void setT557903(String t557903) {
		T557903 = t557903;
	}
	public void setT557904(String t557904) {
		T557904 = t557904;
	}
	public void setT557905(String t557905) {
		T557905 = t557905;
	}
	public void setT557906(String t557906) {
		T557906 = t557906;
	}
	public void setT557907(String t557907) {
		T557907 = t557907;
	}
	public void setT557908(String t557908) {
		T557908 = t557908;
	}
	public void setT557909(String t557909) {
		T557909 = t557909;
	}
	public void setT557910(String t557910) {
		T557910 = t557910;
	}
	public void setT557911(String t557911) {
		T557911 = t557911;
	}
	public void setT557912(String t557912) {
		T557912 = t557912;
	}
	public void setT557913(String t557913) {
		T557913 = t557913;
	}
	
	
}
