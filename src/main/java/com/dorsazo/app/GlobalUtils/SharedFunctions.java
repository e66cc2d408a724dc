/*
 * Names the SharedPreferences files used by SharePreferencesUtility. Each constant's string value,
 * not the field name, is what gets passed to getSharedPreferences, so every stored value lives in
 * a file named exactly by one of these strings.
 */
package com.dorsazo.app.GlobalUtils;

public class SharedFunctions {

	/**
	 * Changing any of these string values makes the app read and write a different, empty file, so
	 * values saved under the old name would no longer be found.
	 */
	public static String mGcmRegisterid = "GcmRegisterid";
	public static String mLastPlayedTime = "LastPlayedTime";
	public static String mMemberAddress = "MemberAddress";
	public static String mMemberBirthday = "MemberBirthday";
	public static String mMemberCardNumber = "MemberCardNumber";
	public static String mMemberEmail = "MemberEmail";
	public static String mMemberGender = "MemberGender";
	public static String mMemberIdNumber = "MemberIdNumber";
	public static String mMemberPhoneNumber = "MemberPhoneNumber";
	public static String mMemberSubscription = "MemberSubscription";
	public static String mMemberRecommendPhone = "MemberRecommendPhone";
	public static String mMemberUsername = "MemberUsername";
	public static String mMemberZipcode = "MemberZipcode";
	public static String mGetInFirstTime = "GetInFirstTime";
	/**
	 * Some values carry a leading "m" and others do not; each string is used as written and must
	 * stay unchanged for data already saved to keep being read.
	 */
	public static String mEInvoiceCarrier = "mEInvoiceCarrier";
	public static String mCarNo = "mCarNo";
	public static String mMarriage = "mMarriage";
	public static String mEncryptedUserid = "EncryptedUserid";
	public static String mEcToken = "EcToken";
	public static String mEcTermID = "EcTermID";
	public static String mMemberCertificationCode = "MemberCertificationCode"; // 總額身分代碼
	public static String mMemberLoginPw = "MemberLoginPw"; // 用戶登入的密碼
	public static String mMemberGrade = "mMemberGrade"; // 用戶等級
	public static String mMemberGradeDesc = "mMemberGradeDesc"; // 用戶等級說明
	public static String mDeleteMemberStatus = "mDeleteMemberStatus"; // 用戶刪除狀態
	public static String mNetAmt = "mNetAmt"; // 用戶購物金
	public static String mGoodsECExpDateTime = "mGoodsECExpDateTime"; // 商品有效截止日期
	public static String mMemberRightStartDate = "mMemberRightStartDate"; // 用戶晶品集點有效起迄日
	public static String mMemberRightCloseDate = "mMemberRightCloseDate"; // 用戶晶品集點有效起迄日(截止日)
	public static String mCoverAdvStatus = "mCoverAdvStatus"; // 廣告圖片的狀態
	public static String mBirthdayHintDate = "mBirthdayHintDate"; // 生日提醒的日期
	public static String mRecommendCount = "mRecommendCount"; // 推薦朋友完成會員註冊數
	public static String mRecommendYear = "mRecommendYear"; // 推薦朋友完成會員註冊數的年份

}
