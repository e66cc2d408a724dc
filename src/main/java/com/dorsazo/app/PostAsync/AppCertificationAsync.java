/*
 * Asks the same SOAP service for a certification code tied to a phone number and keeps any code it
 * returns. The work runs in two stages. doInBackground builds, sends and parses the request,
 * saving a non-empty T0221 into MemberInfoData and through SharePreferencesUtility, and records
 * responseCode and errorMsg in fields. onPostExecute then reads those fields on the UI thread and
 * sends one of three broadcasts. The requestFailed flag links the stages: an exception broadcasts
 * its own failure from the background thread and leaves the flag set, so onPostExecute sends
 * nothing more.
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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppCertificationAsync extends AsyncTask<String, Void, String> {
	private Context mContext;
	private String phoneNumber;
	/**
	 * These fields are written on the background thread and read in onPostExecute, which AsyncTask
	 * runs after doInBackground returns, so the values written there are seen.
	 */
	private String responseCode, errorMsg = "";
	/**
	 * This chooses which success action onPostExecute sends; it is unboxed there, so it must be
	 * non-null when the code is "00".
	 */
	private Boolean comeFromAppCertification; 
	/**
	 * This flag is set to true at the start of each connect call and back to false only after
	 * parsing finishes without an exception.
	 */
	private boolean requestFailed = false;
	
	public AppCertificationAsync (Context context, String phoneNumber, Boolean comeFromAppCertification) {
		this.mContext = context;
		this.phoneNumber = phoneNumber;
		this.comeFromAppCertification = comeFromAppCertification;
	}
	
	@Override
	public String doInBackground(String... params) {
		// The method returns null, so onPostExecute's result argument is always null and it works
		// from the fields instead.
		appCentificationConnect(mContext, this.phoneNumber);
		return null;
	}

	private void appCentificationConnect(Context mContext, String phoneNumber) {
		// The flag is set before the try, so an exception raised even before the request is sent
		// still leaves it true.
		this.requestFailed = true;
		try {
			// Retrieve stored GCM registered id;
			String storedGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);
			
			// Unlike the favorite requests, this one carries the phone number under 0203 and "A"
			// under 0230, with no card number or login credentials.
			String appCertificationData = ConnectData.xmlTag("0100", "0300") +
				ConnectData.xmlTag("0203", phoneNumber) + 										// Phone number
				ConnectData.xmlTag("0230", "A") +
				ConnectData.xmlTag("0279", storedGcmRegisterid) +
				ConnectData.xmlTag("0300", "390001") + 					
				ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +			
				ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +				
				ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)) +					// Device UDID
				ConnectData.xmlTag("4200", "90291319") + 
				ConnectData.xmlTag("5509", "A");
			
			// <Trans><T0100>0300</T0100>.................</Trans>
			String data = "<Trans>" + appCertificationData + "</Trans>";
	
			String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
								 "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
								 "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
								 "<soap:Body>" +
							 		"<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
							 			"<receiveData>" + URLEncoder.encode(data, "utf-8") + "</receiveData>" +
							 		"</ChiefPosService>" +
							 	 "</soap:Body>" + 
							"</soap:Envelope>";
			
			// Send the SOAP request to the web service
			String result = HttpConnectUtils.HttpConnectAddSoap(body);
			
			// Remove xml prefix and post fix
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
								 "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
								 "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
								 "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + 
								 "<soap:Body>" + 
								 	"<ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\">" +
								 		"<ChiefPosServiceResult>" , "");
			
			// Only exact matches are stripped, so the reply's envelope must match these strings
			// exactly before decoding.
			result = result.replace("</ChiefPosServiceResult>" + 
										"</ChiefPosServiceResponse>" + 
									"</soap:Body>" +
								"</soap:Envelope>", "");
			
			// Decoding after stripping turns only the inner payload back into XML for the parser.
			result = URLDecoder.decode(result, "utf-8");
			
			// Parse response xml file
			XMLParser parser = new XMLParser();
			org.w3c.dom.Document doc = parser.getDomElement(result); 
			
			NodeList missionLst = doc.getElementsByTagName("TransXML");
							
			// looping through all item nodes <TransXML> 
			for (int i = 0; i < missionLst.getLength(); i++) {
				Element missionEle = (Element) missionLst.item(i);
								
				String tmpResponseCode = parser.getValue(missionEle, "T3900");
				this.responseCode = tmpResponseCode;
				
				// Get error message
				this.errorMsg = parser.getValue(missionEle, "T3920");
				
				// A missing or empty T3900 becomes "96".
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
				
				// Retrieve smart phone certification code returned from server
				String tmpMemberCertificationCode = parser.getValue(missionEle, "T0221");
				
				// Only a non-empty code is kept. It is written both to the static MemberInfoData
				// field and through SharePreferencesUtility, so both hold the same value.
				if (null != tmpMemberCertificationCode && !tmpMemberCertificationCode.equals("")) {
					MemberInfoData.certificationCode = tmpMemberCertificationCode;
					SharePreferencesUtility.setMemberCertificationCode(mContext, SharedFunctions.mMemberCertificationCode, tmpMemberCertificationCode);
				}
			}
			// This is reached only without an exception. A reply with no TransXML element still
			// gets here with responseCode null, which onPostExecute reports as "96".
			this.requestFailed = false;
		} catch (ClientProtocolException e) {
			// The catches broadcast from the background thread with their own negative codes and
			// leave requestFailed true. ClientProtocolException and SocketTimeoutException must
			// precede IOException, because both are its subclasses.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch (NullPointerException e ) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch(Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		}
	}
	
	/**
	 * This runs on the UI thread after doInBackground and sends at most one broadcast. The
	 * non-null check must come first, since the code may be null when no element was parsed.
	 */
	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		// Determine whether the certification request succeeded
		if (null != this.responseCode && !this.responseCode.equals("") &&
			this.responseCode.equals("00")) {
		
			// Check if this AppCertificationAsync comes from App certification step
			if (this.comeFromAppCertification) {
				// A "00" code sends GET_APP_CERTIFICATION_CODE when the task was started from the
				// certification step, and RESEND_APP_CERTIFICATION otherwise.
				Intent intent = new Intent();
				intent.setAction("GET_APP_CERTIFICATION_CODE");
				
				if (mContext == null) return;
				mContext.sendBroadcast(intent);
			} else {
				Intent intent = new Intent();
				intent.setAction("RESEND_APP_CERTIFICATION");
				
				if (mContext == null) return;
				mContext.sendBroadcast(intent);
			}
		} else {
			// An exception already sent its own failure broadcast, so returning here avoids a
			// second one.
			if (this.requestFailed) return;
			// Fall back to "96" when no response code was received
			if (this.responseCode == null) {
				// Worked example: a reply with no TransXML element leaves responseCode null and
				// errorMsg "", so the broadcast carries "96" and the fixed fallback text.
				this.responseCode = "96";
			} else if (this.responseCode.equals("")) {
				this.responseCode = "96";
			}
			
			// The response code returned from webservice shows something else other than certification success
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", this.responseCode);
			// The server's T3920 text is used when it is non-empty; otherwise the fixed fallback
			// message is sent.
			intent.putExtra("ApiResponseErrorMsg", (null != this.errorMsg && !this.errorMsg.equals("")) ? this.errorMsg : "網路連線逾時，請重新申請開通碼");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		}
	}

}
