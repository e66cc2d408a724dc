/*
 * A Serializable holder of string fields named after numeric tags, filled and read through plain
 * setters and getters. getT5549 writes the 23 fields as child tags, in a fixed order, inside one
 * "5549" tag built by ConnectData. getItemLog prints the same fields to logcat. BirthdayItemFilter
 * reads T554914 and T554917 to sort items into lists. A field added here has to be added to both
 * getT5549 and getItemLog to appear in their output.
 */
package com.dorsazo.app.InfoItem;

import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;

public class BirthdayItem implements Serializable {

	/**
	 * Each field name is "T" followed by the tag number that getT5549 uses for it. After 554918
	 * the numbers jump to 554922, 554930, 554931, 554936 and 554937.
	 */
	private String T554901;
	private String T554902;
	private String T554903;
	private String T554904;
	private String T554905;
	private String T554906;
	private String T554907;
	private String T554908;
	private String T554909;

	private String T554910;
	private String T554911;
	private String T554912;
	private String T554913;
	private String T554914;
	private String T554915;
	private String T554916;
	private String T554917;
	private String T554918;
	private String T554922;
	private String T554930;
	private String T554931;
	private String T554936;
	private String T554937;

	/**
	 * The children are concatenated in the listed order, each wrapped by xmlTagConstraintTag with
	 * its own tag number. The joined string is then wrapped as the body of tag "5549".
	 */
	public String getT5549() {
		return ConnectData.xmlTag("5549",

				ConnectData.xmlTagConstraintTag("554901", getT554901())
						+ ConnectData.xmlTagConstraintTag("554902", getT554902())
						+ ConnectData.xmlTagConstraintTag("554903", getT554903())
						+ ConnectData.xmlTagConstraintTag("554904", getT554904())
						+ ConnectData.xmlTagConstraintTag("554905", getT554905())
						+ ConnectData.xmlTagConstraintTag("554906", getT554906())
						+ ConnectData.xmlTagConstraintTag("554907", getT554907())
						+ ConnectData.xmlTagConstraintTag("554908", getT554908())
						+ ConnectData.xmlTagConstraintTag("554909", getT554909())
						+ ConnectData.xmlTagConstraintTag("554910", getT554910())
						+ ConnectData.xmlTagConstraintTag("554911", getT554911())
						+ ConnectData.xmlTagConstraintTag("554912", getT554912())
						+ ConnectData.xmlTagConstraintTag("554913", getT554913())
						+ ConnectData.xmlTagConstraintTag("554914", getT554914())
						+ ConnectData.xmlTagConstraintTag("554915", getT554915())
						+ ConnectData.xmlTagConstraintTag("554916", getT554916())
						+ ConnectData.xmlTagConstraintTag("554917", getT554917())
						+ ConnectData.xmlTagConstraintTag("554918", getT554918())
						+ ConnectData.xmlTagConstraintTag("554922", getT554922())
						+ ConnectData.xmlTagConstraintTag("554930", getT554930())
						+ ConnectData.xmlTagConstraintTag("554931", getT554931())
						+ ConnectData.xmlTagConstraintTag("554936", getT554936())
						+ ConnectData.xmlTagConstraintTag("554937", getT554937()));
	}

	public String getT554901() {
		return T554901;
	}

	public String getT554902() {
		return T554902;
	}

	public String getT554903() {
		return T554903;
	}

	public String getT554904() {
		return T554904;
	}

	public String getT554905() {
		return T554905;
	}

	public String getT554906() {
		return T554906;
	}

	public String getT554907() {
		return T554907;
	}

	public String getT554908() {
		return T554908;
	}

	public String getT554909() {
		return T554909;
	}

	public String getT554910() {
		return T554910;
	}

	public String getT554911() {
		return T554911;
	}

	public String getT554912() {
		return T554912;
	}

	public String getT554913() {
		return T554913;
	}

	/**
	 * BirthdayItemFilter reads this value as the receiver id. Null, empty or the literal text
	 * "null" counts as having no receiver.
	 */
	public String getT554914() {
		return T554914;
	}

	public String getT554915() {
		return T554915;
	}

	public String getT554916() {
		return T554916;
	}

	/**
	 * BirthdayItemFilter compares this value, as the sender id, against T554914.
	 */
	public String getT554917() {
		return T554917;
	}

	public String getT554918() {
		return T554918;
	}

	public String getT554922() {
		return T554922;
	}

	public String getT554930() {
		return T554930;
	}

	public String getT554931() {
		return T554931;
	}

	public String getT554936() {
		return T554936;
	}

	public String getT554937() {
		return T554937;
	}

	/**
	 * Setters store the reference as given, with no trimming or checks. An empty string or the
	 * text "null" therefore stays as it is, which is why BirthdayItemFilter tests for both.
	 */
	public void setT554901(String t554901) {
		T554901 = t554901;
	}

	public void setT554902(String t554902) {
		T554902 = t554902;
	}

	public void setT554903(String t554903) {
		T554903 = t554903;
	}

	public void setT554904(String t554904) {
		T554904 = t554904;
	}

	public void setT554905(String t554905) {
		T554905 = t554905;
	}

	public void setT554906(String t554906) {
		T554906 = t554906;
	}

	public void setT554907(String t554907) {
		T554907 = t554907;
	}

	public void setT554908(String t554908) {
		T554908 = t554908;
	}

	public void setT554909(String t554909) {
		T554909 = t554909;
	}

	public void setT554910(String t554910) {
		T554910 = t554910;
	}

	public void setT554911(String t554911) {
		T554911 = t554911;
	}

	public void setT554912(String t554912) {
		T554912 = t554912;
	}

	public void setT554913(String t554913) {
		T554913 = t554913;
	}

	public void setT554914(String t554914) {
		T554914 = t554914;
	}

	public void setT554915(String t554915) {
		T554915 = t554915;
	}

	public void setT554916(String t554916) {
		T554916 = t554916;
	}

	public void setT554917(String t554917) {
		T554917 = t554917;
	}

	public void setT554918(String t554918) {
		T554918 = t554918;
	}

	public void setT554922(String t554922) {
		T554922 = t554922;
	}

	public void setT554930(String t554930) {
		T554930 = t554930;
	}

	public void setT554931(String t554931) {
		T554931 = t554931;
	}

	public void setT554936(String t554936) {
		T554936 = t554936;
	}

	public void setT554937(String t554937) {
		T554937 = t554937;
	}

	/**
	 * Logs every field under the tag "###", in the same order as getT5549, between two separator
	 * lines. Null fields print as "null" through string concatenation.
	 */
	public void getItemLog() {
		Log.d("###", "=======================");
		Log.d("###", "T554901 = " + getT554901());
		Log.d("###", "T554902 = " + getT554902());
		Log.d("###", "T554903 = " + getT554903());
		Log.d("###", "T554904 = " + getT554904());
		Log.d("###", "T554905 = " + getT554905());
		Log.d("###", "T554906 = " + getT554906());
		Log.d("###", "T554907 = " + getT554907());
		Log.d("###", "T554908 = " + getT554908());
		Log.d("###", "T554909 = " + getT554909());
		Log.d("###", "T554910 = " + getT554910());
		Log.d("###", "T554911 = " + getT554911());
		Log.d("###", "T554912 = " + getT554912());
		Log.d("###", "T554913 = " + getT554913());
		Log.d("###", "T554914 = " + getT554914());
		Log.d("###", "T554915 = " + getT554915());
		Log.d("###", "T554916 = " + getT554916());
		Log.d("###", "T554917 = " + getT554917());
		Log.d("###", "T554918 = " + getT554918());
		Log.d("###", "T554922 = " + getT554922());
		Log.d("###", "T554930 = " + getT554930());
		Log.d("###", "T554931 = " + getT554931());
		Log.d("###", "T554936 = " + getT554936());
		Log.d("###", "T554937 = " + getT554937());
		Log.d("###", "=======================");
	}
}
