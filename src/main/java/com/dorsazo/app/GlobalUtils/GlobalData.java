/*
 * Holds app-wide state as public static fields that any class can read or overwrite, plus fixed
 * wallet type and ID codes. Nothing synchronizes access, and values last only as long as the
 * process; numbers start at 0 and the message strings at "" until other code sets them.
 */
package com.dorsazo.app.GlobalUtils;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dorsazo.app.InfoItem.WalletDetailItem;

import java.util.ArrayList;

public class GlobalData {
	public static FragmentManager fm;
    public static TextView tv_page_name;
    public static ImageView iv_top_logo;
    public static float dpHeight = 0;
	public static float dpWidth = 0;
	public static float pxHeight = 0;
	public static float pxWidth = 0;
    public static int checkPoint = 0;

    /**
     * The list is shared by every reader, and since the field is not final it can also be
     * replaced.
     */
    public static ArrayList<WalletDetailItem> walletDetailItemList = new ArrayList<WalletDetailItem>();

	/**
	 * Each ID is "EW" followed by the matching type code; pointWalletType has no ID constant.
	 */
	public static final String EWalletType = "10";
	public static final String pointWalletType = "70";
	public static final String VoucherWalletType = "60";
	public static final String EWalletID = "EW10";
	public static final String VoucherWalletID = "EW60";

	public static String awardMessage = "";

	public static String MemberPromotionMessage = "";

    public static int birthdayCouponCount   = 0;
    public static int ewalletPoint          = 0;
    public static int voucherPoint          = 0;
    public static int discountCouponCount   = 0;
    public static int cashCouponCount        = 0;
}
