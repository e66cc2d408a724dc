/*
 * Sends a member's edited profile to the same SOAP service and reports the outcome by broadcast.
 * The constructor stores every field, and doInBackground passes them to modifyMemberInfoConnect.
 * That method builds the tagged request, posts it, and records the reply code and error text in
 * fields, setting requestCompleted only when parsing ends without an exception. onPostExecute then
 * runs on the main thread and turns those fields into API_RESPONSE_CODE_SUCCESS or
 * API_RESPONSE_CODE_FAILED. Caught exceptions broadcast their own failure from the background
 * method, so each run sends at most one broadcast.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 會員資料編輯
 */
public class ModifyMemberInfoAsync extends AsyncTask<String, Void, Void> { // <doInBackground 傳入參數, onProgressUpdate 傳入參數, onPostExecute 傳入參數>
	/**
	 * Used both by the background request and by the broadcast sent from onPostExecute.
	 */
	private Context mContext;
	/**
	 * Each profile field is passed through unchanged as one request tag; the xmlTag calls show
	 * which tag carries which field.
	 */
	private String cardNumber;
	private String loginID;
	private String loginPassword;
	private String email;
	private String address;
	private String recommendPhone;
	private String subscription;
	private String zipCode;
	private String newPassword;
	private String privacyStatus;
	private String carNo, marriage, einvoiceCarrier;
	/**
	 * Only included in the broadcast when the request fails.
	 */
	private String errorMsg = "";
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask makes the background
	 * writes visible there.
	 */
	private String responseCode;
	/**
	 * Stays false when an exception is caught, which tells onPostExecute the failure was already
	 * broadcast.
	 */
	private boolean requestCompleted;

	public ModifyMemberInfoAsync(Context cx, String cardNumber, String loginID, String loginPassword, String email,
			String address, String recommendPhone, String subscription, String zipCode, String newPassword,
			String privacyStatus, String carNo, String marriage, String einvoiceCarrier) {
		this.mContext = cx;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.email = email;
		this.address = address;
		this.recommendPhone = recommendPhone;
		this.subscription = subscription;
		this.zipCode = zipCode;
		this.newPassword = newPassword;
		this.privacyStatus = privacyStatus;
		this.carNo = carNo;
		this.marriage = marriage;
		this.einvoiceCarrier = einvoiceCarrier;
	}

	@Override
	public Void doInBackground(String... params) {

		// The return value is not used; results reach onPostExecute through the fields.
		modifyMemberInfoConnect(mContext, cardNumber, loginID, loginPassword, email, address, recommendPhone,
				subscription, zipCode, newPassword, privacyStatus, carNo, marriage, einvoiceCarrier);
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);

		// After a caught exception, the handler has already sent the failure broadcast with its
		// negative code, so nothing more is sent from here.
		if (!requestCompleted) {
			return;
		}
		// A missing code (no TransXML node) becomes "96".
		if (responseCode == null || responseCode.equals("")) {
			responseCode = "96";
		}

		Intent intent = new Intent();
		intent.putExtra("ApiResponseCode", responseCode);
		// The success broadcast carries only the code and no message.
		if(responseCode.equals("00")) {
			intent.setAction("API_RESPONSE_CODE_SUCCESS");
		}
		else {
			intent.putExtra("ApiResponseErrorMsg", errorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
		}
		// With no context there is nothing to broadcast through, so the result is dropped.
		if (mContext == null) {
			return;
		} else {
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * 會員資料編輯
	 */
	private void modifyMemberInfoConnect(Context cx, String cardNumber, String loginID, String loginPassword,
			String email, String address, String recommendPhone, String subscription, String zipCode,
			String newPassword, String privacyStatus, String carNo, String marriage, String einvoiceCarrier) {
		try {
			// The push registration id stored in shared preferences is sent as tag 0279.
			String GCMRegid = SharePreferencesUtility.getGcmRegisterid(cx, SharedFunctions.mGcmRegisterid);
			// XML
			String trans_xml = "";
			// Fields are appended in this fixed order; credentials, the new password and profile
			// values sit alongside the fixed codes.
			trans_xml += ConnectData.xmlTag("0100", "0300");
			trans_xml += ConnectData.xmlTag("0200", cardNumber);
			trans_xml += ConnectData.xmlTag("0209", einvoiceCarrier);
			trans_xml += ConnectData.xmlTag("0210", carNo);
			trans_xml += ConnectData.xmlTag("0230", "M");
			trans_xml += ConnectData.xmlTag("0231", loginID);
			trans_xml += ConnectData.xmlTag("0232", loginPassword);
			trans_xml += ConnectData.xmlTag("0235", marriage);
			trans_xml += ConnectData.xmlTag("0237", email);
			trans_xml += ConnectData.xmlTag("0239", address);
			trans_xml += ConnectData.xmlTag("0247", zipCode);
			trans_xml += ConnectData.xmlTag("0248", newPassword);
			trans_xml += ConnectData.xmlTag("0259", subscription);
			trans_xml += ConnectData.xmlTag("0279", GCMRegid);
			trans_xml += ConnectData.xmlTag("02D1", privacyStatus);
			trans_xml += ConnectData.xmlTag("0300", "390001");
			trans_xml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			trans_xml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			trans_xml += ConnectData.xmlTag("4100", ConnectData.getUDID(cx));
			trans_xml += ConnectData.xmlTag("4200", "90291319");
			trans_xml += ConnectData.xmlTag("5509", "A");

			// SOAP 封裝
			String xmlFinal = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posgateway.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + trans_xml + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			// 連接WebService
			String sResponse = HttpConnectUtils.HttpConnectAddSoap(xmlFinal);
			// Same exact-match wrapper removal and URL-decoding as the request side's encoding; a
			// differently formatted envelope is not stripped.
			String temp = sResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>", "");
			String temp2 = URLDecoder.decode(temp.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""), "utf-8");

			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(temp2);
			NodeList nl = doc.getElementsByTagName("TransXML");

			// looping through all TransXML nodes
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");
				String errorMessage = parser.getValue(e, "T3920");
				if (errorMessage != null && !errorMessage.equals("")) {
					errorMsg = errorMessage;
				}
			}
			// Set even when no TransXML node was found; onPostExecute then turns the null code
			// into "96".
			requestCompleted = true;

		} catch (ClientProtocolException e) {
			// Exception types map to fixed negative codes (-10 protocol, -11 timeout, -2 null
			// pointer, -4 other I/O, -1 anything else); the subclasses are caught before
			// IOException and Exception so they keep their own code.
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-10");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return;
			} else {
				cx.sendBroadcast(broad);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-11");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return;
			} else {
				cx.sendBroadcast(broad);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-2");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return;
			} else {
				cx.sendBroadcast(broad);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-4");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return;
			} else {
				cx.sendBroadcast(broad);
			}
		} catch (Exception e) {
			// Catches anything the earlier handlers did not, such as a parser failure, and reports
			// it as -1.
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-1");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return;
			} else {
				cx.sendBroadcast(broad);
			}
		}
	}
}
