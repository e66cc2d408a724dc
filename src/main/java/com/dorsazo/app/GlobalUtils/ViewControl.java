/*
 * Holds static UI state shared across screens. It keeps view references (buttons, a drawer, a
 * ribbon menu, scanner views) that other code must assign before the methods here use them, plus
 * flags reached through getters and setters. The main-menu methods swap visibility between the
 * member-card and favorite buttons. The page-name methods write to the title view and logo held in
 * GlobalData. popBackFragment trims the fragment back stack of GlobalData.fm.
 */
package com.dorsazo.app.GlobalUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.dorsazo.app.BaseView.RibbonMenuView;
import com.dorsazo.app.R;

public class ViewControl {
	
	
	/* ---------------------------------- LOADING DIALOG ---------------------------------- */
	
	public static ProgressDialog setLoadingDialog(Context context_) {
		if (context_!=null) {
			return ProgressDialog.show(context_, "請稍後", "資料讀取中", true, false);
		} else {
			return null;
		}
	}
	
	/* ---------------------------------- MAIN MENU ---------------------------------- */
	// buttons in main menu
	public static Button bt_main_menu_member_card;
	public static Button bt_main_menu_favorite;
	/**
	 * These Boolean wrappers start as null, so unboxing either one before it is set throws
	 * NullPointerException.
	 */
	public static Boolean scanComeFromQRcodeOrNot = null;
	public static Boolean scanComeFromChequeWriteOff = null;
	
	/**
	 * Shows the member-card button and hides the favorite button. Both static buttons must be
	 * assigned first. Each visibility is checked before it is set, so a state that already matches
	 * is left untouched.
	 */
	public static void setMemberCardBtnShow() {
		if (bt_main_menu_member_card.getVisibility()!=View.VISIBLE ) {
			bt_main_menu_member_card.setVisibility(View.VISIBLE);
		}
		if (bt_main_menu_favorite.getVisibility()!=View.GONE ) {
			bt_main_menu_favorite.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does the reverse of setMemberCardBtnShow with the same checks, and has the same need for
	 * both buttons to be assigned.
	 */
	public static void setMemberCardBtnHide() {
		
		if (bt_main_menu_member_card.getVisibility()!=View.GONE ) {
			bt_main_menu_member_card.setVisibility(View.GONE);
		}
		if (bt_main_menu_favorite.getVisibility()!=View.VISIBLE ) {
			bt_main_menu_favorite.setVisibility(View.VISIBLE);
		}
	}
	
	public static void set_main_menu_favorite_btn_selected(Button button_) {
		button_.setBackgroundResource(R.drawable.icon_favorite_selected);
	}
	
	public static void set_main_menu_favorite_btn_unselected(Button button_) {
		button_.setBackgroundResource(R.drawable.icon_favorite_unselected);
	}
	
	
	/* ---------------------------------- GLOBAL TOP BOX ---------------------------------- */
	public static void setPageName_id(Context context_, int tagValueInStrings) {
		// Throws Resources.NotFoundException if the id is not a string resource. GlobalData's
		// title view and logo must already be set.
		String string = context_.getResources().getString(tagValueInStrings);
		GlobalData.tv_page_name.setText(string);
		GlobalData.tv_page_name.setVisibility(View.VISIBLE);
		GlobalData.iv_top_logo.setVisibility(View.GONE);
	}
	
	public static void setPageName_string(String tagValue_) {
		GlobalData.tv_page_name.setText(tagValue_);
		GlobalData.tv_page_name.setVisibility(View.VISIBLE);
		GlobalData.iv_top_logo.setVisibility(View.GONE);
	}
	
	/**
	 * Still stores the text, but hides it and shows the logo. requestLayout makes the logo, just
	 * switched back to VISIBLE, be measured again.
	 */
	public static void setPageName_string_for_home(String tagValue_) {
		GlobalData.tv_page_name.setText(tagValue_);
		GlobalData.tv_page_name.setVisibility(View.GONE);
		GlobalData.iv_top_logo.setVisibility(View.VISIBLE);
		GlobalData.iv_top_logo.requestLayout();
	}
	
	/* ---------------------------------- SLIDING DRAWER ---------------------------------- */
	// slide content
	public static SlidingDrawer mainSlidingDrawer;
	
	/* ---------------------------------- ROTAL BAR MENU ---------------------------------- */
	public static RibbonMenuView rbmView;
	
	/* ---------------------------------- OTHERS ---------------------------------- */
	private static boolean isMainActivityVisible = false;
	/**
	 * Defaults to true, so any screen that reads it before a setter runs treats its input as the
	 * "領優惠券" case.
	 */
	private static boolean isDiscountCoupon = true; // 判斷輸入頁面是否屬於"領優惠券"
	private static boolean isFreeDiscountCoupon = false; // 判斷輸入頁面是否"折抵 or 免費"
	public static boolean isCouponMoreInterval = true;
	
	public static boolean getIsDiscountCoupon() {
		return isDiscountCoupon;
	}
	
	public static void setIsDiscountCoupon(boolean choseSomething) {
		isDiscountCoupon = choseSomething;
	}
	
	public static boolean getIsFreeDiscountCoupon() {
		return isFreeDiscountCoupon;
	}
	
	public static void setIsFreeDiscountCoupon(boolean choseSomething) {
		isFreeDiscountCoupon = choseSomething;
	}
	
	private static boolean receivingGCMToNews = false;
	public static boolean isOpenNewsFromMainActivity() {
		return openNewsFromMainActivity;
	}

	public static void setOpenNewsFromMainActivity(boolean openNewsFromMainActivity) {
		ViewControl.openNewsFromMainActivity = openNewsFromMainActivity;
	}

	/**
	 * Declared after its accessors, which Java allows for static fields used inside methods.
	 */
	private static boolean openNewsFromMainActivity = false;
	
	public static boolean isReceivingGCMToNews() {
		return receivingGCMToNews;
	}

	public static void setReceivingGCMToNews(boolean receivingGCMToNews) {
		ViewControl.receivingGCMToNews = receivingGCMToNews;
	}
	
	public static boolean isMainActivityVisible() {
		return isMainActivityVisible;
	}

	public static void setIsMainActivityVisible(boolean isMainActivityVisible) {
		ViewControl.isMainActivityVisible = isMainActivityVisible;
	}

	public static boolean isInNewsDetail = false;                       
	
	// pops back stack entries so that only the first keepNumber remain
	public static void popBackFragment(int keepNumber) {
		

		// popBackStack only queues a pop and does not run it at once, so the entry count stays the
		// same during the loop. The loop therefore queues count minus keepNumber pops. For
		// example, 5 entries with keepNumber 2 gives i = 2, 3, 4, which is three pops, leaving the
		// first two.
		for (int i=keepNumber ; i<GlobalData.fm.getBackStackEntryCount() ; i++ ) {
			GlobalData.fm.popBackStack();
		}
	}
	
    /* ---------------------------------- SCANNER ---------------------------------- */
    public static TextView tv_scanner_remind_text;	// remind words in scanner
    public static Button bt_scanner_switch;
    
    private void getScreenInfo(Context context_) {
		
		@SuppressWarnings("unused")
		int screenHeight;
		
		screenHeight = context_.getResources().getDisplayMetrics().heightPixels;
	}

}
