/*
 * Serializable holder for five string values tagged 556803, 556806, 556816, 556818 and 556820.
 * Each setter stores its argument as it is, and each field reads back as null until it is set.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class EventItem implements Serializable {
	private String T556803;
	private String T556806;
	private String T556816;
	private String T556818;
	private String T556820;
	
	public String getT556803() {
		return T556803;
	}
	public String getT556806() {
		return T556806;
	}
	public String getT556816() {
		return T556816;
	}
	public String getT556818() {
		return T556818;
	}
	public String getT556820() {
		return T556820;
	}
	public void setT556803(String t556803) {
		T556803 = t556803;
	}
	public void setT556806(String t556806) {
		T556806 = t556806;
	}
	public void setT556816(String t556816) {
		T556816 = t556816;
	}
	public void setT556818(String t556818) {
		T556818 = t556818;
	}
	public void setT556820(String t556820) {
		T556820 = t556820;
	}
	
}
