/*
 * Serializable holder for a friend's phone number, member card number, name and gender. Every
 * value starts as an empty string rather than null.
 */
package com.dorsazo.app.InfoItem;

import java.io.Serializable;

public class GiveToFriendItem implements Serializable{
	private String FriendPhoneNbr = "";
	private String FriendMemberCardNbr = "";
	private String FriendName = "";
	private String FriendGender = "";
	
	/**
	 * Only the exact codes "M" and "F" are replaced, by "男" and "女". Any other value, such as "m"
	 * or "男", is stored unchanged. A null argument makes the string switch throw a
	 * NullPointerException.
	 */
	public void setFriendGender(String friendGender) {
		switch (friendGender) {
		case "M":
			friendGender = "男";
			break;
		case "F":
			friendGender = "女";
			break;
		default:
			break;
		}
		FriendGender = friendGender;
	}
	public String getFriendGender() {
		return FriendGender;
	}
	public String getFriendMemberCardNbr() {
		return FriendMemberCardNbr;
	}
	public String getFriendName() {
		return FriendName;
	}
	public String getFriendPhoneNbr() {
		return FriendPhoneNbr;
	}
	public void setFriendMemberCardNbr(String friendMemberCardNbr) {
		FriendMemberCardNbr = friendMemberCardNbr;
	}
	public void setFriendName(String friendName) {
		FriendName = friendName;
	}
	public void setFriendPhoneNbr(String friendPhoneNbr) {
		FriendPhoneNbr = friendPhoneNbr;
	}
		
	
}
