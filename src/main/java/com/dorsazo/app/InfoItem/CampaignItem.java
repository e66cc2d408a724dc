/*
 * A Serializable bean of four string fields with plain getters and setters, and no other logic.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, Java computes one from the class shape, so adding or removing
 * fields changes it.
 */
public class CampaignItem implements Serializable {

	private String T556802;
	private String T556803;
	private String T556805;
	private String T556806;

	public String getT556802() {
		return T556802;
	}

	public String getT556803() {
		return T556803;
	}

	public String getT556805() {
		return T556805;
	}

	public String getT556806() {
		return T556806;
	}

	public void setT556802(String t556802) {
		T556802 = t556802;
	}

	public void setT556803(String t556803) {
		T556803 = t556803;
	}

	public void setT556805(String t556805) {
		T556805 = t556805;
	}

	public void setT556806(String t556806) {
		T556806 = t556806;
	}

}
