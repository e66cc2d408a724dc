/*
 * Stores and reads small app values through Android SharedPreferences. Each kind of value lives in
 * its own private preferences file, named by a SharedFunctions constant, and the caller's key
 * picks the entry inside that file. Six private helpers, a setter and a getter for each of String,
 * boolean and int, open the named file with MODE_PRIVATE. The setters write through an editor with
 * apply(), and the getters read with a fixed default. Every public method is a one-line wrapper
 * that binds a file name to one helper, so a value must be read back with the getter of the same
 * name and type it was written with. Missing entries read as "" for strings, true for booleans and
 * 0 for ints.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds no fields; all state lives in the preferences files, so values outlast the process and are
 * seen by any caller that passes the same file name and key.
 */
public class SharePreferencesUtility {

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
	 * read right after this call already sees the value, but the outcome of the disk write is not
	 * reported.
	 */
	private static void setSharedPreferencesString(Context context, String fileName, String key, String value) {
		SharedPreferences data = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		data.edit().putString(key, value).apply();
	}

	/**
	 * Returns "" when the key is absent, so callers see a never-saved entry and an entry saved as
	 * an empty string the same way; getString throws ClassCastException if the key holds a
	 * non-String value.
	 */
	private static String getSharedPreferencesString (Context context, String fileName, String key) {
		SharedPreferences data = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return data.getString(key, "");
	}

	private static void setSharedPreferencesBoolean(Context context, String fileName, String key, boolean value) {
		SharedPreferences data = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		data.edit().putBoolean(key, value).apply();
	}

	/**
	 * Defaults to true, so a flag that was never written reads as true; for example
	 * getGetInFirstTime on a fresh install returns true until setGetInFirstTime stores false under
	 * the same key.
	 */
	private static boolean getSharedPreferencesBoolean(Context context, String fileName, String key) {
		SharedPreferences data = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return data.getBoolean(key, true);
	}

	private static void setSharedPreferencesInt(Context context, String fileName, String key, int value) {
		SharedPreferences data = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		data.edit().putInt(key, value).apply();
	}

	/**
	 * Defaults to 0, so an absent int and a stored 0 look the same; getInt throws
	 * ClassCastException if the entry was saved with another type.
	 */
	private static int getSharedPreferencesInt (Context context, String fileName, String key) {
		SharedPreferences data = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return data.getInt(key, 0);
	}

	/**
	 * The key matters only inside the "GcmRegisterid" file, so the same key used with another
	 * pair, such as setMemberEmail, addresses a separate entry and never overwrites this one.
	 */
	public static void setGcmRegisterid(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mGcmRegisterid, key, value);
	}

	/**
	 * Example: after setGcmRegisterid(ctx, "id", "abc"), getGcmRegisterid(ctx, "id") returns
	 * "abc", while getGcmRegisterid(ctx, "other") returns "" because that key was never written to
	 * this file.
	 */
	public static String getGcmRegisterid (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mGcmRegisterid, key);
	}

	/**
	 * The only pair backed by the int helpers, so this value is read back with getInt and is 0
	 * when never saved.
	 */
	public static void setLastPlayedTime(Context context, String key, int value) {
		setSharedPreferencesInt(context, SharedFunctions.mLastPlayedTime, key, value);
	}

	public static int getLastPlayedTime (Context context, String key) {
		return getSharedPreferencesInt(context, SharedFunctions.mLastPlayedTime, key);
	}

	/**
	 * The member fields from here through the zipcode pair each store a string in a separate file,
	 * so writing one field never touches another field's file, even with an identical key.
	 */
	public static void setMemberAddress(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberAddress, key, value);
	}

	public static String getMemberAddress (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberAddress, key);
	}

	public static void setMemberBirthday(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberBirthday, key, value);
	}

	public static String getMemberBirthday (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberBirthday, key);
	}

	public static void setMemberCardNumber(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberCardNumber, key, value);
	}

	public static String getMemberCardNumber (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberCardNumber, key);
	}

	public static void setMemberEmail(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberEmail, key, value);
	}

	public static String getMemberEmail (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberEmail, key);
	}

	public static void setMemberGender(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberGender, key, value);
	}

	public static String getMemberGender (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberGender, key);
	}

	public static void setMemberIdNumber(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberIdNumber, key, value);
	}

	public static String getMemberIdNumber (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberIdNumber, key);
	}

	public static void setMemberPhoneNumber(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberPhoneNumber, key, value);
	}

	public static String getMemberPhoneNumber (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberPhoneNumber, key);
	}

	/**
	 * The value is kept as a string whatever it encodes, and an entry that was never saved reads
	 * as "".
	 */
	public static void setMemberSubscription(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberSubscription, key, value);
	}

	public static String getMemberSubscription (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberSubscription, key);
	}

	public static void setMemberRecommendPhone(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberRecommendPhone, key, value);
	}

	public static String getMemberRecommendPhone (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberRecommendPhone, key);
	}

	public static void setMemberUsername(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberUsername, key, value);
	}

	public static String getMemberUsername (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberUsername, key);
	}

	public static void setMemberZipcode(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberZipcode, key, value);
	}

	public static String getMemberZipcode (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberZipcode, key);
	}

	/**
	 * The only pair backed by the boolean helpers, so a missing key here reads as true rather than
	 * "" or 0.
	 */
	public static void setGetInFirstTime(Context context, String key, boolean value) {
		setSharedPreferencesBoolean(context, SharedFunctions.mGetInFirstTime, key, value);
	}

	public static boolean getGetInFirstTime (Context context, String key) {
		return getSharedPreferencesBoolean(context, SharedFunctions.mGetInFirstTime, key);
	}

	/**
	 * The file name for this pair, like several later ones, begins with "m" (see SharedFunctions),
	 * so the file on disk is not named exactly after the method.
	 */
	public static void setEInvoiceCarrier(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mEInvoiceCarrier, key, value);
	}

	public static String getEInvoiceCarrier (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mEInvoiceCarrier, key);
	}

	public static void setCarNo(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mCarNo, key, value);
	}

	public static String getCarNo (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mCarNo, key);
	}

	public static void setMarriage(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMarriage, key, value);
	}

	public static String getMarriage (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMarriage, key);
	}

	public static void setEncryptedUserid(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mEncryptedUserid, key, value);
	}

	public static String getEncryptedUserid (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mEncryptedUserid, key);
	}

	public static void setEcToken(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mEcToken, key, value);
	}

	public static String getEcToken (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mEcToken, key);
	}

	public static void setEcTermID(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mEcTermID, key, value);
	}

	public static String getEcTermID (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mEcTermID, key);
	}

	public static void setMemberCertificationCode(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberCertificationCode, key, value);
	}

	public static String getMemberCertificationCode (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberCertificationCode, key);
	}

	public static void setMemberLoginPw(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberLoginPw, key, value);
	}

	public static String getMemberLoginPw (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberLoginPw, key);
	}

	public static void setMemberGrade(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberGrade, key, value);
	}

	public static String getMemberGrade (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberGrade, key);
	}

	public static void setMemberGradeDesc(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberGradeDesc, key, value);
	}

	public static String getMemberGradeDesc (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberGradeDesc, key);
	}

	public static void setDeleteMemberStatus(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mDeleteMemberStatus, key, value);
	}

	public static String getDeleteMemberStatus (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mDeleteMemberStatus, key);
	}

	/**
	 * The amount is stored as a string, not through the int helpers, so callers must parse it; an
	 * unsaved entry reads as "", which Integer.parseInt would reject with NumberFormatException.
	 */
	public static void setNetAmt(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mNetAmt, key, value);
	}

	public static String getNetAmt (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mNetAmt, key);
	}

	public static void setGoodsECExpDateTime(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mGoodsECExpDateTime, key, value);
	}

	public static String getGoodsECExpDateTime (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mGoodsECExpDateTime, key);
	}

	/**
	 * The start and close dates are written by separate calls to separate files, so code that
	 * changes both must call both setters; nothing here keeps them in step.
	 */
	public static void setMemberRightStartDate(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberRightStartDate, key, value);
	}

	public static String getMemberRightStartDate (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberRightStartDate, key);
	}

	public static void setMemberRightCloseDate(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mMemberRightCloseDate, key, value);
	}

	public static String getMemberRightCloseDate (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mMemberRightCloseDate, key);
	}

	public static void setCoverAdvStatus(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mCoverAdvStatus, key, value);
	}

	public static String getCoverAdvStatus (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mCoverAdvStatus, key);
	}

	/**
	 * The date is a plain string: callers must parse back whatever format they wrote, and a
	 * missing entry reads as "".
	 */
	public static void setBirthdayHintDate(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mBirthdayHintDate, key, value);
	}

	public static String getBirthdayHintDate (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mBirthdayHintDate, key);
	}

	/**
	 * Count and year live in separate files and are stored as strings, so updating them together
	 * takes two calls, each applied on its own.
	 */
	public static void setRecommendCount(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mRecommendCount, key, value);
	}

	public static String getRecommendCount (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mRecommendCount, key);
	}

	public static void setRecommendYear(Context context, String key, String value) {
		setSharedPreferencesString(context, SharedFunctions.mRecommendYear, key, value);
	}

	public static String getRecommendYear (Context context, String key) {
		return getSharedPreferencesString(context, SharedFunctions.mRecommendYear, key);
	}

}
