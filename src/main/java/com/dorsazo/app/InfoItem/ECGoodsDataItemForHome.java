/*
 * Holds ten string values for tags 557103, 557107, 557133, 557134 and 557135, each in an L and an
 * R variant, filled through setters and read back through getters. getT5571 turns the current
 * values into one string under tag 5571 through ConnectData, and getItemLog writes them to the
 * debug log. Neither method changes any field, so both can be called any number of times, in any
 * order, after the setters.
 */
package com.dorsazo.app.InfoItem;

import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;

public class ECGoodsDataItemForHome implements Serializable {
	/**
	 * All ten fields stay null until their setter runs. The five L fields come before the five R
	 * fields, and getItemLog and getT5571 both keep that same order.
	 */
	private String T557103L;
	private String T557107L;
	private String T557133L;
	private String T557134L;
	private String T557135L;
	private String T557103R;
	private String T557107R;
	private String T557133R;
	private String T557134R;
	private String T557135R;

	/**
	 * Logs each field at debug level under the tag "###", between two separator lines. Java string
	 * concatenation prints an unset field as the text null instead of throwing.
	 */
	public void getItemLog(){
		Log.d("###", "=======================");
		Log.d("###", "T557103L = "+getT557103L());
		Log.d("###", "T557107L = "+getT557107L());
		Log.d("###", "T557133L = "+getT557133L());
		Log.d("###", "T557134L = "+getT557134L());
		Log.d("###", "T557135L = "+getT557135L());
		Log.d("###", "T557103R = "+getT557103R());
		Log.d("###", "T557107R = "+getT557107R());
		Log.d("###", "T557133R = "+getT557133R());
		Log.d("###", "T557134R = "+getT557134R());
		Log.d("###", "T557135R = "+getT557135R());
		Log.d("###", "=======================");
	}
	/**
	 * Passes each field, with its tag name (the field name without the leading T), to
	 * ConnectData.xmlTagConstraintTag and appends the results in the fixed L-then-R order. A field
	 * added to the class is left out of the output unless it is also added here and in getItemLog.
	 */
	public String getT5571(){
		StringBuffer sb = new StringBuffer();
		sb.append(ConnectData.xmlTagConstraintTag("557103L", getT557103L()));
		sb.append(ConnectData.xmlTagConstraintTag("557107L", getT557107L()));
		sb.append(ConnectData.xmlTagConstraintTag("557133L", getT557133L()));
		sb.append(ConnectData.xmlTagConstraintTag("557134L", getT557134L()));
		sb.append(ConnectData.xmlTagConstraintTag("557135L", getT557135L()));
		sb.append(ConnectData.xmlTagConstraintTag("557103R", getT557103R()));
		sb.append(ConnectData.xmlTagConstraintTag("557107R", getT557107R()));
		sb.append(ConnectData.xmlTagConstraintTag("557133R", getT557133R()));
		sb.append(ConnectData.xmlTagConstraintTag("557134R", getT557134R()));
		sb.append(ConnectData.xmlTagConstraintTag("557135R", getT557135R()));
		
		// The outer tag is applied once, after all ten pieces are appended, so tag 5571 encloses
		// the whole sequence.
		return ConnectData.xmlTag("5571", sb.toString());
	}
	public String getT557103L() {
		return T557103L;
	}
	public String getT557103R() {
		return T557103R;
	}
	public String getT557107L() {
		return T557107L;
	}
	public String getT557107R() {
		return T557107R;
	}
	public String getT557133L() {
		return T557133L;
	}
	public String getT557133R() {
		return T557133R;
	}
	public String getT557134L() {
		return T557134L;
	}
	public String getT557134R() {
		return T557134R;
	}
	public String getT557135L() {
		return T557135L;
	}
	public String getT557135R() {
		return T557135R;
	}
	public void setT557103L(String t557103l) {
		T557103L = t557103l;
	}
	public void setT557103R(String t557103r) {
		T557103R = t557103r;
	}
	public void setT557107L(String t557107l) {
		T557107L = t557107l;
	}
	public void setT557107R(String t557107r) {
		T557107R = t557107r;
	}
	public void setT557133L(String t557133l) {
		T557133L = t557133l;
	}
	public void setT557133R(String t557133r) {
		T557133R = t557133r;
	}
	public void setT557134L(String t557134l) {
		T557134L = t557134l;
	}
	public void setT557134R(String t557134r) {
		T557134R = t557134r;
	}
	public void setT557135L(String t557135l) {
		T557135L = t557135l;
	}
	public void setT557135R(String t557135r) {
		T557135R = t557135r;
	}

	
	
}
