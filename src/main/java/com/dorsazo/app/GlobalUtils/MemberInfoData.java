/*
 * Static member state shared across the app, plus clearData, which resets the member's stored
 * preferences, as at sign-out.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

//會員相關資料
public class MemberInfoData {

    //動態條碼資料
    public static String dynamicCardNumber;

    //電子錢包用 動態條碼
    public static String dynamicEWalletCardNumber;

    public static String certificationCode;

    /**
     * Volatile, so a write from one thread is seen by readers on other threads. It starts at 0.
     */
    public static volatile long dynamicMillis = 0;

    public static String isMemberHasEWalletPayPassword;

    /**
     * Both codes are null until some caller assigns a generated image.
     */
    public static Bitmap QRCode = null;
    public static Bitmap barcode = null;

    public static boolean loginGetPresent = false;
    /**
     * Null until set; it is paired with the loginGetPresent flag above.
     */
    public static HashMap<String, String> loginGetPresentMap = null;

    /**
     * Writes "" to each listed preference, except GetInFirstTime, which goes back to true, and
     * LastPlayedTime, which goes to 0. The static fields of this class are not touched and keep
     * their values. It also empties the card number, password, EC token and terminal ID that
     * LoginECByToken reads back.
     */
    public static void clearData(Context context) {
        SharePreferencesUtility.setGcmRegisterid(context, SharedFunctions.mGcmRegisterid, "");
        SharePreferencesUtility.setMemberLoginPw(context, SharedFunctions.mMemberLoginPw, "");
        SharePreferencesUtility.setMemberIdNumber(context, SharedFunctions.mMemberIdNumber, "");
        SharePreferencesUtility.setMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone, "");
        SharePreferencesUtility.setMemberCardNumber(context, SharedFunctions.mMemberCardNumber, "");
        SharePreferencesUtility.setMemberSubscription(context, SharedFunctions.mMemberSubscription, "");
        SharePreferencesUtility.setMemberZipcode(context, SharedFunctions.mMemberZipcode, "");
        SharePreferencesUtility.setMemberEmail(context, SharedFunctions.mMemberEmail, "");
        SharePreferencesUtility.setMemberAddress(context, SharedFunctions.mMemberAddress, "");
        SharePreferencesUtility.setMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber, "");
        SharePreferencesUtility.setMemberBirthday(context, SharedFunctions.mMemberBirthday, "");
        SharePreferencesUtility.setMemberGender(context, SharedFunctions.mMemberGender, "");
        SharePreferencesUtility.setMemberUsername(context, SharedFunctions.mMemberUsername, "");
        SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcToken, "");
        SharePreferencesUtility.setMemberGrade(context, SharedFunctions.mMemberGrade, "");
        SharePreferencesUtility.setMemberCertificationCode(context, SharedFunctions.mMemberCertificationCode, "");
        SharePreferencesUtility.setEncryptedUserid(context, SharedFunctions.mEncryptedUserid, "");
        SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, true);
        SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, 0);
        SharePreferencesUtility.setEcTermID(context, SharedFunctions.mEcTermID, "");
        SharePreferencesUtility.setBirthdayHintDate(context, SharedFunctions.mBirthdayHintDate, "");
        SharePreferencesUtility.setNetAmt(context, SharedFunctions.mNetAmt, "");
        SharePreferencesUtility.setMemberRightStartDate(context, SharedFunctions.mMemberRightStartDate, "");
        SharePreferencesUtility.setMemberRightCloseDate(context, SharedFunctions.mMemberRightCloseDate, "");
        SharePreferencesUtility.setGoodsECExpDateTime(context, SharedFunctions.mGoodsECExpDateTime, "");
        SharePreferencesUtility.setCarNo(context, SharedFunctions.mCarNo, "");
        SharePreferencesUtility.setMarriage(context, SharedFunctions.mMarriage, "");
        SharePreferencesUtility.setDeleteMemberStatus(context, SharedFunctions.mDeleteMemberStatus, "");
        SharePreferencesUtility.setEInvoiceCarrier(context, SharedFunctions.mEInvoiceCarrier, "");
        SharePreferencesUtility.setRecommendYear(context, SharedFunctions.mRecommendYear, "");
        SharePreferencesUtility.setRecommendCount(context, SharedFunctions.mRecommendCount, "");
        SharePreferencesUtility.setMemberGradeDesc(context, SharedFunctions.mMemberGradeDesc, "");
    }
}
