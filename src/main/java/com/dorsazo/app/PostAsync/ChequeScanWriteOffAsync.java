/*
 * Sends a coupon write-off request carrying a scanned QR code and broadcasts the outcome.
 * doInBackground passes the stored constructor fields to chequeScanWriteOffConnect. That method
 * reads the member's saved profile values through SharePreferencesUtility, sets the QR code on the
 * coupon item, and appends the coupon's own XML after the member fields. Request wrapping,
 * envelope stripping and decoding follow the same SOAP pattern, but only T3900 and T3920 are read
 * back. A parsed reply is broadcast as GET_CHEQUE_WRITEOFF_RESULT whatever its code, while a
 * caught exception broadcasts API_RESPONSE_CODE_FAILED, and the task result is the code string in
 * both cases.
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
import com.dorsazo.app.InfoItem.DiscountCouponItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChequeScanWriteOffAsync extends AsyncTask<String, Void, String>{
	
	private Context mContext;
	/**
	 * The caller's coupon item is changed by the task, because the QR code is set on it before its
	 * XML is read.
	 */
	private DiscountCouponItem discountCouponItem;
	private String QRCode;
	private String responseCode;
	private String errorMsg = "";
	
	public ChequeScanWriteOffAsync(Context context, 
			DiscountCouponItem discountCouponItem,
			String QRCode){
		this.mContext = context;
		this.discountCouponItem = discountCouponItem;
		this.QRCode = QRCode;
	}
	
	private String chequeScanWriteOffConnect(Context context, 
			DiscountCouponItem discountCouponItem,
			String QRCode){

		try {
			
			// Each profile value is read through SharePreferencesUtility using its matching
			// SharedFunctions key.
			String membercardnumber = SharePreferencesUtility.getMemberCardNumber
					(context, SharedFunctions.mMemberCardNumber);
			String phoneNumber = SharePreferencesUtility.getMemberPhoneNumber
					(context, SharedFunctions.mMemberPhoneNumber);
			String birthday = SharePreferencesUtility.getMemberBirthday
					(context, SharedFunctions.mMemberBirthday);
			String memberIDNumber = SharePreferencesUtility.getMemberIdNumber
					(context, SharedFunctions.mMemberIdNumber);
			String loginPassword = SharePreferencesUtility.getMemberLoginPw
					(context, SharedFunctions.mMemberLoginPw);
			String zipCode = SharePreferencesUtility.getMemberZipcode
					(context, SharedFunctions.mMemberZipcode);
			String address = SharePreferencesUtility.getMemberAddress
					(context, SharedFunctions.mMemberAddress);
			String emailAddress = SharePreferencesUtility.getMemberEmail
					(context, SharedFunctions.mMemberEmail);
			String pushMessageStatus = SharePreferencesUtility.getMemberSubscription
					(context, SharedFunctions.mMemberSubscription);
			String gcmRegisterId = SharePreferencesUtility.getGcmRegisterid
					(context, SharedFunctions.mGcmRegisterid);
			
			// This must happen before getT5549 so that the QR code is already on the item when its
			// XML is taken; the item keeps this value after the task ends.
			discountCouponItem.setT554952(QRCode);
			String couponXML = discountCouponItem.getT5549();
			
			String Trans = "";

			Trans += ConnectData.xmlTag("0100", "0300");
			Trans += ConnectData.xmlTag("0200", membercardnumber);// 帳號
			Trans += ConnectData.xmlTag("0203", phoneNumber);// 電話
			Trans += ConnectData.xmlTag("0204", birthday);// 生日
			Trans += ConnectData.xmlTag("0230", "M");
			Trans += ConnectData.xmlTag("0231", memberIDNumber);// ID
			Trans += ConnectData.xmlTag("0232", loginPassword);// 密碼
			Trans += ConnectData.xmlTag("0237", emailAddress);
			Trans += ConnectData.xmlTag("0239", address);
			Trans += ConnectData.xmlTag("0247", zipCode);
			Trans += ConnectData.xmlTag("0259", pushMessageStatus);
			Trans += ConnectData.xmlTag("0279", gcmRegisterId);
			Trans += ConnectData.xmlTag("0300", "390001");

			Trans += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			Trans += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			Trans += ConnectData.xmlTag("4100", ConnectData.getUDID(context));  
			
			Trans += ConnectData.xmlTag("4200", "90291319");
			Trans += ConnectData.xmlTag("5509", "A");

			// The coupon XML is appended raw after the member fields inside the same <Trans>, so
			// it is URL-encoded together with them.
			Trans += couponXML;

			String encodeFront = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
					"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soap:Body><ChiefPosService xmlns=\"http://pos-gateway.example/\">" +
					"<receiveData>" +
					URLEncoder.encode("<Trans>" + Trans + "</Trans>", "utf-8") +
					"</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			String output = HttpConnectUtils.HttpConnectAddSoap(encodeFront);
			
			String replaceStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-gateway.example/\"><ChiefPosServiceResult>"; 
			String replaceEndStr = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>"; 
			
			// The same exact-match stripping and URL-decoding as the request encoding, producing
			// plain XML for the DOM parser.
			String decodeBack = URLDecoder.decode(output.replace(replaceStr, "").replace(replaceEndStr, ""),"utf-8");
 
			XMLParser parser = new XMLParser();

			Document doc = parser.getDomElement(decodeBack); 
			NodeList nl = doc.getElementsByTagName("TransXML");
			// The loop keeps only the last element's code and any non-empty message; no other
			// reply data is collected.
			for (int i = 0; i < nl.getLength(); i++) {
				
				Element e = (Element) nl.item(i);
            	responseCode = parser.getValue(e, "T3900");
    			// A missing or empty T3900 becomes "96".
    			if(responseCode == null || responseCode.equals(""))
    				responseCode = "96";
    			String failed = parser.getValue(e, "T3920");
    			if(failed != null && !failed.equals(""))
    				errorMsg = failed;
			}
			
			// The result is broadcast for any parsed code, including "00", so receivers must check
			// ApiResponseCode. If no TransXML element was found, responseCode stays null and is
			// both broadcast and returned as null.
			Intent intent = new Intent();
			intent.setAction("GET_CHEQUE_WRITEOFF_RESULT");
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", errorMsg);
			// Without a context nothing is broadcast and "96" is returned instead of the parsed
			// code.
			if(context == null){
				return "96";
			}
			context.sendBroadcast(intent);
			
			return responseCode;
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-10";
			}
			context.sendBroadcast(intent);
			return "-10";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-11";
			}
			context.sendBroadcast(intent);
			return "-11";
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-4";
			}
			context.sendBroadcast(intent);
			return "-4";
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-2";
			}
			context.sendBroadcast(intent);
			return "-2";
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-1";
			}
			context.sendBroadcast(intent);
			return "-1";
		}
	}

	/**
	 * params is ignored; the constructor fields supply all inputs.
	 */
	@Override
	public String doInBackground(String... params) {
		return chequeScanWriteOffConnect(mContext, 
				discountCouponItem,
				QRCode);
	}

}
