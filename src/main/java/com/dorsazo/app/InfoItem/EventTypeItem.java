/*
 * Serializable holder for two string values, tagged 556803 and 556818, both of which read back as
 * null until set.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class EventTypeItem implements Serializable{
	private String T556803;
	private String T556818;
	
	public String getT556803() {
		return T556803;
	}
	public String getT556818() {
		return T556818;
	}
	public void setT556803(String t556803) {
		T556803 = t556803;
	}
	public void setT556818(String t556818) {
		T556818 = t556818;
	}
	
}
