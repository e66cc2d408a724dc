/*
 * Logs a member in against a SOAP endpoint on a background thread, then reports the result to the
 * rest of the app through broadcasts. memberLoginConnect builds a flat XML request of tagged
 * fields, URL-encodes it into a SOAP body, strips the envelope from the reply, URL-decodes it and
 * walks each TransXML element. A reply code of "00" or "N3" makes it read member fields into this
 * object's fields, write them to shared preferences and publish gift data through MemberInfoData.
 * Any other code, or a thrown exception, leads to an API_RESPONSE_CODE_FAILED broadcast carrying
 * the code and an error message. All inputs come from the constructor, since doInBackground
 * ignores its arguments.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.LuckyGameItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MemberLoginAsync extends AsyncTask<String, Void, Void> {

	private Context mContext;
	private String loginID;
	private String loginPassword;
	private String phone;
	private String username;
	private String gender;
	private String birthday;
	private String phoneNumber;
	private String encryptedUserid = "";
	private String address;
	private String email;
	private String zipcode;
	private String marriage;
	private String subscription;
	private String recommendPhone = "";
	private String cardNumber;
	private String responseCode;
	/**
	 * Stays empty unless a reply element carries a non-empty T3920; it is what the failure
	 * broadcast sends as ApiResponseErrorMsg for server-side errors.
	 */
	private String errorMsg = "";

	private String memberGrade;
	private String netAmt;

	private String memberRightStartDate;
	private String memberRightCloseDate;
	private String einvoiceCarrier;
	private String carNo;

	/**
	 * Collects the gift and lucky-number fields found in a successful reply; the same map object
	 * is later handed to MemberInfoData.loginGetPresentMap.
	 */
	private HashMap<String, String> tag;
	private String deleteMemberStatus;
	private String responsePw;
	private String sysNo;
	private String cardList;
	private String privacyStatus = "";

	/**
	 * Stores the login inputs that doInBackground later reads and creates the empty gift map.
	 */
	public MemberLoginAsync(Context context, String loginID,
			String loginPassword, String phone) {
		mContext = context;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.phone = phone;
		tag = new HashMap<String, String>();
	}

	/**
	 * The varargs are not read, so execute() can be called with no arguments.
	 */
	@Override
	public Void doInBackground(String... params) {
		memberLoginConnect(mContext, loginID, loginPassword, phone);

		return null;
	}

	private void memberLoginConnect(Context context, String loginID,
			String loginPassword, String phone) {
		try {

			String responseData = "";
			// Each request field is built by ConnectData.xmlTag from a field code and a value,
			// among them the push registration id read from shared preferences and the current
			// time, date and device id.
			String myRegid = SharePreferencesUtility.getGcmRegisterid(context,
					SharedFunctions.mGcmRegisterid);
			String reqCode = ConnectData.xmlTag("0100", "0300");
			String memberSystemSource = ConnectData.xmlTag("5509",
					"A"); // A: android
			String actId = ConnectData.xmlTag("0300", "390001");
			String sysTime = ConnectData.xmlTag("1200",
					ConnectData.getCurrentTimeString());
			String sysDate = ConnectData.xmlTag("1300",
					ConnectData.getCurrentDateString());
			String udid = ConnectData.xmlTag("4100",
					ConnectData.getUDID(context));
			String clientCode = ConnectData.xmlTag("4200",
					"90291319");
			String loginType = ConnectData.xmlTag("0230", "I");
			String idNo = ConnectData.xmlTag("0231", loginID);
			String password = ConnectData.xmlTag("0232", loginPassword);
			String gcmRegisterId = ConnectData.xmlTag("0279", myRegid);

			// The pieces are joined as plain strings in this order and wrapped in a single Trans
			// root element.
			String xmlParam = reqCode + loginType + idNo + password
					+ gcmRegisterId + actId + sysTime + sysDate + udid
					+ clientCode + memberSystemSource;
			String finalxmlParam = "<Trans>" + xmlParam + "</Trans>";

			// The Trans XML is URL-encoded rather than escaped, so its angle brackets travel as
			// percent-encoded text inside receiveData instead of as child elements of the SOAP
			// body.
			String soapMsg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
					+ URLEncoder.encode(finalxmlParam, "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			// Any network failure here surfaces as one of the caught exceptions below and ends in
			// a failure broadcast.
			String httpConnectResult = HttpConnectUtils.HttpConnectAddSoap(soapMsg);
			// strip the SOAP envelope before decoding the payload
			responseData = httpConnectResult
					.replace(
							"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>",
							"");
			// Both replace calls match the envelope text exactly, so they only remove it when the
			// reply uses this attribute order and no extra whitespace; otherwise the envelope text
			// remains and is decoded and parsed along with the payload.
			responseData = responseData
					.replace(
							"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>",
							"");
			// The payload comes back URL-encoded the same way the request was sent, so it is
			// decoded before XML parsing; a malformed percent sequence throws
			// IllegalArgumentException, which the last handler reports as -1.
			responseData = URLDecoder.decode(responseData, "utf-8");

			XMLParser parser = new XMLParser();

			Document doc = parser.getDomElement(responseData);
			NodeList nl;
			// responseCode and errorMsg are overwritten per TransXML element, so with several
			// elements the last one decides the outcome.
			nl = doc.getElementsByTagName("TransXML");

			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");
				String respErrMsg = parser.getValue(e, "T3920");

				if (respErrMsg != null && !respErrMsg.equals("")) {
					errorMsg = respErrMsg;
				}

				// Example: "00" or "N3" go on to read member data; null or "" become "96" and skip
				// the element; any other code, such as "05", skips it but keeps the code for the
				// failure broadcast.
				if (responseCode != null && responseCode.equals("00")
						|| ( responseCode != null && responseCode.equals( "N3" ))) {
					// success: read the member data below
				} else if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
					continue;
				} else {
					continue;
				}
				
				// 會員資料轉存
				username = parser.getValue(e, "T0233"); // 取出T0233的值
				gender = parser.getValue(e, "T0234");
				birthday = parser.getValue(e, "T0204");
				phoneNumber = parser.getValue(e, "T0203");
				encryptedUserid = parser.getValue(e, "T0202");
				address = parser.getValue(e, "T0239");
				email = parser.getValue(e, "T0237");
				zipcode = parser.getValue(e, "T0247");
				recommendPhone = parser.getValue(e, "T0243");
				subscription = parser.getValue(e, "T0259");
				String mLuckyGamePlayedCount = parser.getValue(e, "T0422");
				
				privacyStatus = parser.getValue(e, "T02D1");
				
				memberGrade = parser.getValue(e, "T0251"); // 會員等級
				netAmt = parser.getValue(e, "T0277"); // 回饋利益
				memberRightStartDate = parser.getValue(e, "T1403"); // 會員權益期間起
				memberRightCloseDate = parser.getValue(e, "T1402"); // 會員權益期間迄
				einvoiceCarrier = parser.getValue(e, "T0209"); // 電子發票載具號碼
				carNo = parser.getValue(e, "T0210"); // 載具驗證碼
				marriage = parser.getValue(e, "T0235"); // 婚姻狀態
				deleteMemberStatus = parser.getValue(e, "T0244"); // 申請會員刪除狀態

				// A missing or empty count is taken as "0" so Integer.valueOf gets a number; a
				// non-numeric value throws NumberFormatException, which the last handler reports
				// as -1.
				if (mLuckyGamePlayedCount != null
						&& !mLuckyGamePlayedCount.equals("")) {
					// keep the received count
				} else {
					mLuckyGamePlayedCount = "0";
				}
				// The count goes into LuckyGameItem right away, before the success branch below
				// stores the other fields.
				LuckyGameItem.setDidPlayedCount(Integer
						.valueOf(mLuckyGamePlayedCount));

				responsePw = parser.getValue(e, "T0232"); // 密碼
				cardNumber = parser.getValue(e, "T0200");

				// MemberInfoData.isMemberHasEWalletPayPassword is only overwritten when T02C6 is
				// non-empty, so an earlier value survives a reply without it.
				String passwordNotice = parser.getValue(e, "T02C6");
				if (passwordNotice != null && !passwordNotice.equals("")) {
					MemberInfoData.isMemberHasEWalletPayPassword = passwordNotice;
				}

				// These lists come from the whole document rather than from element e, and only
				// their lengths are used, as loop counts; the values are read from e by position t
				// through getChildValue.
				NodeList bnl1 = doc.getElementsByTagName("T5532"); // 資料標記
				NodeList bnl2 = doc.getElementsByTagName("T5538"); // 紅利資料
				NodeList bnl3 = doc.getElementsByTagName("T5549"); // 群組資料
				NodeList bnl4 = doc.getElementsByTagName("T5573");
				NodeList bnl5 = doc.getElementsByTagName("T02F0");

				if (bnl1.getLength() > 0) {

					// Every row writes the same keys, so after the loop the map holds only the
					// last row's values, with "tag" set to "T5532".
					for (int t = 0; t < bnl1.getLength(); t++) {
						String T553206 = parser.getChildValue(e, "T553206", t);
						String T553202 = parser.getChildValue(e, "T553202", t);

						T553206 = StringCheck.checkStringNotNull(T553206);
						T553202 = StringCheck.checkStringNotNull(T553202);

						tag.put("tag", "T5532");
						tag.put("T553206", T553206);
						tag.put("T553202", T553202);

					}

				}

				if (bnl2.getLength() > 0) {

					// Same overwrite pattern: "tag" ends up as the code of the last of these
					// groups that had rows, e.g. "T5549" when both T5538 and T5549 are present.
					for (int t = 0; t < bnl2.getLength(); t++) {
						String T553805 = parser.getChildValue(e, "T553805", t);
						String T553809 = parser.getChildValue(e, "T553809", t);
						String T553810 = parser.getChildValue(e, "T553810", t);
						String T553811 = parser.getChildValue(e, "T553811", t);
						String T553814 = parser.getChildValue(e, "T553814", t);

						T553805 = StringCheck.checkStringNotNull(T553805);
						T553809 = StringCheck.checkStringNotNull(T553809);
						T553810 = StringCheck.checkStringNotNull(T553810);
						T553811 = StringCheck.checkStringNotNull(T553811);
						T553814 = StringCheck.checkStringNotNull(T553814);

						tag.put("tag", "T5538");
						tag.put("T553805", T553805);
						tag.put("T553809", T553809);
						tag.put("T553810", T553810);
						tag.put("T553811", T553811);
						tag.put("T553814", T553814);

					}

				}

				if (bnl3.getLength() > 0) {

					for (int t = 0; t < bnl3.getLength(); t++) {
						String T554913 = parser.getChildValue(e, "T554913", t);
						T554913 = StringCheck.checkStringNotNull(T554913);

						tag.put("tag", "T5549");
						tag.put("T554913", T554913);

					}

				}

				if (bnl4.getLength() > 0) {

					for (int t = 0; t < bnl4.getLength(); t++) {
						String T557302 = parser.getChildValue(e, "T557302", t);
						String T557303 = parser.getChildValue(e, "T557303", t);
						String T557304 = parser.getChildValue(e, "T557304", t);
						T557302 = StringCheck.checkStringNotNull(T557302);
						T557303 = StringCheck.checkStringNotNull(T557303);
						T557304 = StringCheck.checkStringNotNull(T557304);

						// Unlike the blocks above, this one marks itself under its own key T5573
						// and keeps "tag" unchanged when an earlier block already set it.
						tag.put("T5573", "T5573");
						// A lucky number alone comes with an empty tag, which the gift dialog reads.
						if (!tag.containsKey("tag")) tag.put("tag", "");
						tag.put("T557302", T557302);
						tag.put("T557303", T557303);
						tag.put("T557304", T557304);

					}

				}

				// Both recommend values are reset to "" first, so a reply without T02F0 clears
				// whatever an earlier login stored.
				SharePreferencesUtility.setRecommendYear(context,
						SharedFunctions.mRecommendYear, "");
				SharePreferencesUtility.setRecommendCount(context,
						SharedFunctions.mRecommendCount, "");

				if (bnl5.getLength() > 0) {

					// Only the first T02F0 entry, index 0, is read.
					String recommendYear = parser.getChildValue(e,
							"T02F001", 0);
					String recommendCount = parser.getChildValue(e,
							"T02F002", 0);

					recommendYear = StringCheck
							.checkStringNotNull(recommendYear);
					recommendCount = StringCheck
							.checkStringNotNull(recommendCount);

					SharePreferencesUtility.setRecommendYear(context,
							SharedFunctions.mRecommendYear, recommendYear);
					SharePreferencesUtility.setRecommendCount(context,
							SharedFunctions.mRecommendCount, recommendCount);

				}

				// Only the T5532, T5538, T5549 and T5573 blocks put entries in the map, and it is
				// never cleared between elements, so loginGetPresent is true when any of those had
				// rows in this or an earlier element.
				if (tag.size() > 0) {
					MemberInfoData.loginGetPresent = true;
					MemberInfoData.loginGetPresentMap = tag;
				} else {
					MemberInfoData.loginGetPresent = false;
				}
			}

			// If the reply held no TransXML element, responseCode is still null here and this call
			// throws, which the NullPointerException handler reports as -2.
			if (responseCode.equals("00") || responseCode.equals( "N3" )) { // 成功

				// The stored login password is replaced only when the reply returns a non-empty
				// T0232.
				if (responsePw != null && !responsePw.equals("")) {
					SharePreferencesUtility.setMemberLoginPw(context,
							SharedFunctions.mMemberLoginPw, responsePw);
				}

				// The id given at login, not a value from the reply, is stored as the member id
				// number.
				SharePreferencesUtility.setMemberIdNumber(context,
						SharedFunctions.mMemberIdNumber, loginID);
				SharePreferencesUtility.setMemberUsername(context,
						SharedFunctions.mMemberUsername, username);
				SharePreferencesUtility.setMemberGender(context,
						SharedFunctions.mMemberGender, gender);
				SharePreferencesUtility.setMemberBirthday(context,
						SharedFunctions.mMemberBirthday, birthday);
				SharePreferencesUtility.setMemberPhoneNumber(context,
						SharedFunctions.mMemberPhoneNumber, phoneNumber);
				SharePreferencesUtility.setEncryptedUserid(context,
						SharedFunctions.mEncryptedUserid, encryptedUserid);
				SharePreferencesUtility.setMemberAddress(context,
						SharedFunctions.mMemberAddress, address);
				SharePreferencesUtility.setMemberEmail(context,
						SharedFunctions.mMemberEmail, email);
				SharePreferencesUtility.setMemberZipcode(context,
						SharedFunctions.mMemberZipcode, zipcode);
				SharePreferencesUtility.setMarriage(context,
						SharedFunctions.mMarriage, marriage);
				// The server's Y/N flag is stored as "1" or "9"; any other value is stored
				// unchanged, and a null value makes the switch throw, ending in the -2 handler.
				switch (subscription) {
				case "Y":
					SharePreferencesUtility.setMemberSubscription(context,
							SharedFunctions.mMemberSubscription, "1");
					break;
				case "N":
					SharePreferencesUtility.setMemberSubscription(context,
							SharedFunctions.mMemberSubscription, "9");
					break;
				default:
					SharePreferencesUtility.setMemberSubscription(context,
							SharedFunctions.mMemberSubscription, subscription);
					break;
				}
				SharePreferencesUtility.setMemberRecommendPhone(context,
						SharedFunctions.mMemberRecommendPhone, recommendPhone);
				SharePreferencesUtility.setMemberCardNumber(context,
						SharedFunctions.mMemberCardNumber, cardNumber);

				SharePreferencesUtility.setMemberGrade(context,
						SharedFunctions.mMemberGrade, memberGrade);
				SharePreferencesUtility.setNetAmt(context,
						SharedFunctions.mNetAmt, netAmt);

				SharePreferencesUtility.setMemberRightStartDate(context,
						SharedFunctions.mMemberRightStartDate,
						memberRightStartDate);
				SharePreferencesUtility.setMemberRightCloseDate(context,
						SharedFunctions.mMemberRightCloseDate,
						memberRightCloseDate);
				SharePreferencesUtility.setCarNo(context,
						SharedFunctions.mCarNo, carNo);
				SharePreferencesUtility.setDeleteMemberStatus(context,
						SharedFunctions.mDeleteMemberStatus, deleteMemberStatus);
				SharePreferencesUtility.setEInvoiceCarrier(context,
						SharedFunctions.mEInvoiceCarrier, einvoiceCarrier);
			}

			// On success the action depends on T02D1: "0" gives PRIVACY_CHECK, anything else
			// LOGIN_STATUS; every broadcast from this method carries ApiResponseCode.
			Intent aIntent = new Intent();

			aIntent.putExtra("ApiResponseCode", responseCode);
			if (responseCode.equals("00") || ( responseCode.equals( "N3" ))) { // 成功
				
				if(privacyStatus.equals("0")) {
					aIntent.setAction("PRIVACY_CHECK");
				} else {
					aIntent.setAction("LOGIN_STATUS");
				}
			} else {
				// Only failures carry ApiResponseErrorMsg; for a server code it is the last
				// non-empty T3920, or "" when none came.
				aIntent.putExtra("ApiResponseErrorMsg", errorMsg);

				aIntent.setAction("API_RESPONSE_CODE_FAILED");
			}

			if (context != null) {
				// setPackage limits delivery to receivers inside this app; with a null context
				// nothing is broadcast and the caller never hears the result.
				aIntent.setPackage(context.getPackageName());
				context.sendBroadcast(aIntent);
			}

		} catch (ClientProtocolException e) {

			// error handler
			e.printStackTrace();
			// ClientProtocolException and SocketTimeoutException are subclasses of IOException, so
			// their clauses must come before the IOException clause, which the compiler also
			// enforces, to keep their own codes -10 and -11.
			responseCode = "-10";
			// Each handler builds the same fixed message with its code appended, e.g. code -10
			// ends the message with "(-10)".
			errorMsg = "網路發生錯誤，請稍後再試。"
					+ "(" + responseCode + ")";

			Intent aIntent = new Intent();
			aIntent.putExtra("ApiResponseCode", responseCode);
			aIntent.putExtra("ApiResponseErrorMsg", errorMsg);

			aIntent.setAction("API_RESPONSE_CODE_FAILED");

			if (context != null) {
				aIntent.setPackage(context.getPackageName());
				context.sendBroadcast(aIntent);
			}

		} catch (SocketTimeoutException e) {

			// error handler
			e.printStackTrace();
			// Reached when the connection times out, reported as -11.
			responseCode = "-11";
			errorMsg = "網路發生錯誤，請稍後再試。"
					+ "(" + responseCode + ")";

			Intent aIntent = new Intent();
			aIntent.putExtra("ApiResponseCode", responseCode);
			aIntent.putExtra("ApiResponseErrorMsg", errorMsg);

			aIntent.setAction("API_RESPONSE_CODE_FAILED");

			if (context != null) {
				aIntent.setPackage(context.getPackageName());
				context.sendBroadcast(aIntent);
			}

		} catch (NullPointerException e) {

			// error handler
			e.printStackTrace();
			// Catches nulls met anywhere in the flow, including a reply without TransXML or a null
			// subscription value.
			responseCode = "-2";
			errorMsg = "網路發生錯誤，請稍後再試。"
					+ "(" + responseCode + ")";

			Intent aIntent = new Intent();
			aIntent.putExtra("ApiResponseCode", responseCode);
			aIntent.putExtra("ApiResponseErrorMsg", errorMsg);

			aIntent.setAction("API_RESPONSE_CODE_FAILED");

			if (context != null) {
				aIntent.setPackage(context.getPackageName());
				context.sendBroadcast(aIntent);
			}

		} catch (IOException e) {

			// error handler
			e.printStackTrace();
			// Any other I/O failure not matched above, including an UnsupportedEncodingException
			// from URLEncoder or URLDecoder, is reported as -4.
			responseCode = "-4";
			errorMsg = "網路發生錯誤，請稍後再試。"
					+ "(" + responseCode + ")";

			Intent aIntent = new Intent();
			aIntent.putExtra("ApiResponseCode", responseCode);
			aIntent.putExtra("ApiResponseErrorMsg", errorMsg);

			aIntent.setAction("API_RESPONSE_CODE_FAILED");

			if (context != null) {
				aIntent.setPackage(context.getPackageName());
				context.sendBroadcast(aIntent);
			}
			
		} catch (Exception e) {

			// error handler
			e.printStackTrace();
			// Everything else, including the NumberFormatException from the lucky-game count, ends
			// here as -1.
			responseCode = "-1";
			errorMsg = "網路發生錯誤，請稍後再試。"
					+ "(" + responseCode + ")";

			Intent aIntent = new Intent();
			aIntent.putExtra("ApiResponseCode", responseCode);
			aIntent.putExtra("ApiResponseErrorMsg", errorMsg);

			aIntent.setAction("API_RESPONSE_CODE_FAILED");

			if (context != null) {
				aIntent.setPackage(context.getPackageName());
				context.sendBroadcast(aIntent);
			}

		}

	}

}
