/*
 * A Serializable bean of maintenance status. It holds the flag, page URL, and start and close
 * times, all as strings, so any parsing of the flag or times is left to callers.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class CheckMaintainItem implements Serializable {

	private String isMaintaining;
	private String maintaiPageUrl;
	private String startMaintainDateTime;
	private String closeMaintainDateTime;

	public String getCloseMaintainDateTime() {
		return closeMaintainDateTime;
	}

	public String getMaintaiPageUrl() {
		return maintaiPageUrl;
	}

	public String getStartMaintainDateTime() {
		return startMaintainDateTime;
	}

	/**
	 * The getter is spelled getiIsMaintaining while the setter is setIsMaintaining, so callers
	 * must use these exact names.
	 */
	public String getiIsMaintaining() {
		return isMaintaining;
	}

	public void setCloseMaintainDateTime(String closeMaintainDateTime) {
		this.closeMaintainDateTime = closeMaintainDateTime;
	}

	public void setIsMaintaining(String isMaintaining) {
		this.isMaintaining = isMaintaining;
	}

	public void setMaintaiPageUrl(String maintaiPageUrl) {
		this.maintaiPageUrl = maintaiPageUrl;
	}

	public void setStartMaintainDateTime(String startMaintainDateTime) {
		this.startMaintainDateTime = startMaintainDateTime;
	}
}
