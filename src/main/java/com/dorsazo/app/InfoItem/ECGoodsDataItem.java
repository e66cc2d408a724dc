/*
 * Carries one product entry as string fields with plain getters and setters and no checks or
 * conversion. getItemLog and getT5571 both read T557103, T557107, T557133, T557134 and T557135 in
 * that order. getItemLog writes them to the debug log, and getT5571 passes them through
 * ConnectData into a block under tag 5571, using each field name without its leading T as the
 * child tag.
 */
package com.dorsazo.app.InfoItem;

import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;

import java.io.Serializable;

public class ECGoodsDataItem implements Serializable {
	
	private String T557103; //1 상품ID 3, 특산물: 5, 테이크아웃쿠폰(특정상품 BH801): 8
	private String T557107; //1 상품명 7 
	private String T557133; //1 총구매수량 13
	private String T557134; //1 가격 34
	private String T557135; //1 가격변동여부(1,0) 35
	private String T557136;
	
	public void getItemLog() {
		Log.d("###","=======================");
		Log.d("###","T557103 = "+getT557103());
		Log.d("###","T557107 = "+getT557107());
		Log.d("###","T557133 = "+getT557133());
		Log.d("###","T557134 = "+getT557134());
		Log.d("###","T557135 = "+getT557135());
		Log.d("###","=======================");
	}
	

	/**
	 * Joins the five ConnectData.xmlTagConstraintTag results in the written order and wraps them
	 * with ConnectData.xmlTag under 5571. That order sets the child order, and any null value is
	 * left to ConnectData to handle.
	 */
	public String getT5571() {
		return ConnectData.xmlTag("5571",
				ConnectData.xmlTagConstraintTag("557103", getT557103()) + 
				ConnectData.xmlTagConstraintTag("557107", getT557107()) +
				ConnectData.xmlTagConstraintTag("557133", getT557133()) +
				ConnectData.xmlTagConstraintTag("557134", getT557134()) +
				ConnectData.xmlTagConstraintTag("557135", getT557135()));
	}
	
	/**
	 * Accessors pass values through unchanged. The price and quantity stay as text, so no
	 * arithmetic or rounding happens in this class, and fields that are never set read back as
	 * null.
	 */
	public String getT557103() {
		return T557103;
	}

	public String getT557107() {
		return T557107;
	}

	public String getT557133() {
		return T557133;
	}

	public String getT557134() {
		return T557134;
	}

	public String getT557135() {
		return T557135;
	}

	public String getT557136() {
		return T557136;
	}

	public void setT557103(String t557103) {
		T557103 = t557103;
	}

	public void setT557107(String t557107) {
		T557107 = t557107;
	}

	public void setT557133(String t557133) {
		T557133 = t557133;
	}

	public void setT557134(String t557134) {
		T557134 = t557134;
	}

	public void setT557135(String t557135) {
		T557135 = t557135;
	}

	public void setT557136(String t557136) {
		T557136 = t557136;
	}

}
