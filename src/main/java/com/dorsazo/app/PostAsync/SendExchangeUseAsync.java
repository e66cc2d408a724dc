/*
 * Sends stored member data plus caller-supplied transaction tags to a SOAP service on a background
 * thread, and returns a response code string. sendExchangeUseConnect reads the member profile
 * through SharePreferencesUtility and turns it into ConnectData tags. It appends transactionData,
 * wraps everything in <Trans>, URL-encodes it into a SOAP receiveData element and posts it through
 * HttpConnectUtils. The reply is unwrapped, decoded and parsed for TransXML elements: T3900 gives
 * the code and T3920 the message. Any code other than "00", and each caught exception, is also
 * broadcast as API_RESPONSE_CODE_FAILED with ApiResponseCode and ApiResponseErrorMsg extras.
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The String result of doInBackground is the code itself. It is "00" on success, a server code,
 * "96" for a missing code, or a negative number for a caught exception.
 */
public class SendExchangeUseAsync extends AsyncTask<String, Void, String> {

	private Context mContext;
	private String transactionData;
	/**
	 * Set by the parse loop and returned at the end; it stays null when the reply holds no
	 * TransXML element.
	 */
	private String responseCode;
	/**
	 * Starts empty so the failure broadcast always carries a string. Only a non-empty T3920
	 * replaces it, so with several TransXML elements the last non-empty message wins.
	 */
	private String errorMsg = "";

	public SendExchangeUseAsync(Context context, String transactionData) {
		this.mContext = context;
		this.transactionData = transactionData;
	}
	
	@Override
	public String doInBackground(String... params) {
		String response = "";
		response = sendExchangeUseConnect(mContext, transactionData);
		return response;
	}

	private String sendExchangeUseConnect(Context context, String transactionData) {
		try {
			// Each value is read with the matching SharedFunctions name passed as the second
			// argument, and all twelve are placed into the XML below.
			String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
			String mMemberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);
			String mMemberBirthday = SharePreferencesUtility.getMemberBirthday(context, SharedFunctions.mMemberBirthday);
			String mMemberIdNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
			String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
			String mMemberZipcode = SharePreferencesUtility.getMemberZipcode(context, SharedFunctions.mMemberZipcode);
			String mMemberAddress = SharePreferencesUtility.getMemberAddress(context, SharedFunctions.mMemberAddress);
			String mMemberEmail = SharePreferencesUtility.getMemberEmail(context, SharedFunctions.mMemberEmail);
			String mMemberSubscription = SharePreferencesUtility.getMemberSubscription(context, SharedFunctions.mMemberSubscription);
			String mCarNo = SharePreferencesUtility.getCarNo(context, SharedFunctions.mCarNo);
			String mEInvoiceCarrier = SharePreferencesUtility.getEInvoiceCarrier(context, SharedFunctions.mEInvoiceCarrier);
			String mGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			
			// The member tags come first and transactionData is appended after them unchanged.
			// transactionData should therefore already be a run of tags, without its own <Trans>
			// wrapper. The time and date tags are taken at the moment of the call.
			String memberDataXML = ConnectData.xmlTag("0100", "0300")
									+ ConnectData.xmlTag("0200", mMemberCardNumber) //卡號
									+ ConnectData.xmlTag("0203", mMemberPhoneNumber) //手機號碼
									+ ConnectData.xmlTag("0204", mMemberBirthday) //會員生日
									+ ConnectData.xmlTag("0209", mEInvoiceCarrier) //電子發票載具
									+ ConnectData.xmlTag("0210", mCarNo)
									+ ConnectData.xmlTag("0230", "M")
									+ ConnectData.xmlTag("0231", mMemberIdNumber) //會員身分證字號
									+ ConnectData.xmlTag("0232", mMemberLoginPw) //登錄密碼
									+ ConnectData.xmlTag("0237", mMemberEmail) //會員EMAIL
									+ ConnectData.xmlTag("0239", mMemberAddress) //會員地址
									+ ConnectData.xmlTag("0247", mMemberZipcode) //會員郵遞區碼
									+ ConnectData.xmlTag("0259", mMemberSubscription)
									+ ConnectData.xmlTag("0279", mGcmRegisterid) //Google 推播序號
									+ ConnectData.xmlTag("0300", "390001")
									+ ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
									+ ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
									+ ConnectData.xmlTag("4100", ConnectData.getUDID(context))
									+ ConnectData.xmlTag("4200", "90291319")
									+ ConnectData.xmlTag("5509", "A");
			
			String transInnerContent = memberDataXML + transactionData;
			String transContent = "<Trans>" + transInnerContent + "</Trans>";
			// URL-encoding the whole <Trans> document as UTF-8 lets its angle brackets travel as
			// plain text inside receiveData; the reply is decoded the same way below.
			String httpConnectStrData = URLEncoder.encode(transContent, "utf-8");
			String soapStrData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos.example/\"><receiveData>" + httpConnectStrData + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// Runs on the AsyncTask worker thread; network errors thrown here go to the catch
			// blocks below.
			String result = HttpConnectUtils.HttpConnectAddSoap(soapStrData);
			// strip the SOAP envelope from the response
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>", "");
			// Both replaces are exact text matches, so they remove the envelope only when the
			// server sends these characters exactly; otherwise the text reaches decoding
			// unchanged.
			result = result.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			String decodeStrData = URLDecoder.decode(result, "utf-8");
			XMLParser parser = new XMLParser();
			// Elements are checked in order, and "00" in any one returns at once, skipping the
			// failure broadcast.
			NodeList nl = parser.getDomElement(decodeStrData).getElementsByTagName("TransXML");
	        for (int i = 0; i < nl.getLength(); i++) {
	            Element e = (Element) nl.item(i);
	            responseCode = parser.getValue(e, "T3900");
	            if(responseCode != null && responseCode.equals("00")){
	            	return responseCode;
	            }
	            // A missing or empty T3900 becomes "96", so the broadcast always has a code.
	            if(responseCode == null || responseCode.equals("")){
	            	responseCode = "96";
	            }
	            String message = parser.getValue(e, "T3920");
	            if(message != null && !message.equals("")){
	            	errorMsg = message;
	            }
	        }
	        
	        // With no TransXML element, responseCode is still null here, so this comparison throws
	        // and the NullPointerException branch returns "-2".
	        if(!responseCode.equals("00")){
				Intent failIntent = new Intent();
				failIntent.setAction("API_RESPONSE_CODE_FAILED");
				failIntent.putExtra("ApiResponseCode", responseCode);
				failIntent.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a Context nothing can be broadcast, so "96" is returned in place of the
				// server's code.
				if(context == null){
					return "96";
				}
				context.sendBroadcast(failIntent);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-10");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-10";
			}
			context.sendBroadcast(failIntent);
			return "-10";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-11");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-11";
			}
			context.sendBroadcast(failIntent);
			return "-11";
		} catch (IOException e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-4");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-4";
			}
			context.sendBroadcast(failIntent);
			return "-4";
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-2");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-2";
			}
			context.sendBroadcast(failIntent);
			return "-2";
		} catch (Exception e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-1");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return "-1";
			}
			context.sendBroadcast(failIntent);
			return "-1";
		}
		
		// Reached only after a non-"00" code was handled above, so the server's code (or "96") is
		// returned.
		return responseCode;
	}

}
