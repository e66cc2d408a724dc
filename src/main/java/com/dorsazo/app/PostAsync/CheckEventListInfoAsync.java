/*
 * Runs one of two SOAP requests to the ChiefPosService endpoint on an AsyncTask background thread,
 * chosen in doInBackground by the isSendInfoOrNot flag given to the constructor. Both paths build
 * a tagged transaction from the card number, password, device id and current date and time,
 * URL-encode it inside a Trans element, post it through HttpConnectUtils, strip the SOAP wrapper,
 * decode and parse the TransXML reply, and treat T3900 equal to "00" as success. Failures and
 * exceptions become API_RESPONSE_CODE_FAILED broadcasts limited to the app's own package. The
 * fields errorCode and errorMsg carry the last parsed code and message from the parse loop to that
 * broadcast.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.GlobalUtils.StringParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The String that doInBackground returns is the check path's still-encoded response or the send
 * path's "00" on success, and an empty string on failure; the varargs params are never read.
 */
public class CheckEventListInfoAsync  extends AsyncTask<String, Void, String> {
	
	/**
	 * Supplies the device id and the package name, and sends every broadcast.
	 */
	private Context mContext;
	private String cardNumber, logonPassword;
	private boolean isSendInfoOrNot;
	private String requestData, eventType;
	/**
	 * Only errorMsg starts as an empty string; errorCode starts null and is set from each TransXML
	 * element's T3900 as the parse loops run.
	 */
	private String errorCode, errorMsg = "";
	
	/**
	 * Stores all inputs for doInBackground; requestData is used only when isSendInfoOrNot is true,
	 * and eventType only when it is false.
	 */
	public CheckEventListInfoAsync(Context Context, String cardNumber, String logonPassword, boolean isSendInfoOrNot, String requestData, String eventType){
		this.mContext = Context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.isSendInfoOrNot  = isSendInfoOrNot;
		this.requestData = requestData;
		this.eventType = eventType;
	}

	/**
	 * Queries with TRANS_REASON "I" and the event type. Returns the still-encoded response body at
	 * the first TransXML element whose T3900 is "00", or else an empty string after broadcasting
	 * the failure.
	 */
	private String checkCampaignInfoConnect(Context ctx, String cardNumber, String logonPassword, String eventType){
		try {
			String sendData = ConnectData.xmlTag("0100", "0300");//SWITCHING_TRANS_CODE
			sendData = sendData + ConnectData.xmlTag("0200", cardNumber);//CARD_NUMBER
			sendData = sendData + ConnectData.xmlTag("0230", "I");//TRANS_REASON
			sendData = sendData + ConnectData.xmlTag("0232", logonPassword);//USER_PWD
			sendData = sendData + ConnectData.xmlTag("0300", "272500");//APP_TRANS_CODE
			sendData = sendData + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());//CURRENT_TIME
			sendData = sendData + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());//CURRENT_DATE
			sendData = sendData + ConnectData.xmlTag("4100", ConnectData.getUDID(ctx));//DEVICE
			sendData = sendData + ConnectData.xmlTag("4200", "90291319");
			sendData = sendData + ConnectData.xmlTag("5509", "A");

			// Nests the 556818 event type tag inside the 5568 tag, so the event type is the only
			// request-specific field this query adds.
			sendData = sendData + ConnectData.xmlTag("5568", ConnectData.xmlTag("556818", eventType));
			sendData = URLEncoder.encode("<" +"Trans>" + sendData + "</" +"Trans>", "utf-8");
			sendData = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + sendData + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
	    	// Both replacements match the exact text, including the attribute order, so any
	    	// difference in the server's wrapper leaves it in the string that is decoded and
	    	// parsed.
	    	sendData = sendData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
	    	sendData = sendData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
	    	// the still-encoded response is returned, the decoded copy is only parsed
	    	String receiveData = URLDecoder.decode(sendData, "utf-8"); 
	    	
	    	XMLParser parser = new XMLParser();
	    	Document doc = parser.getDomElement(receiveData);
			NodeList nl = doc.getElementsByTagName("TransXML");
			// Returns at the first successful element, so later elements are not inspected; while
			// elements fail, errorMsg keeps the last non-empty T3920 seen.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				errorCode = parser.getValue(e, "T3900");
				if(errorCode != null && errorCode.equals("00")){
					return sendData;
				}else{
					//取得錯誤訊息說明
					String t3920 = parser.getValue(e, "T3920");
					if(t3920 != null && !t3920.equals("")){
						errorMsg = t3920;
					}
				}
			}
			// If the reply has no TransXML element, errorCode is still null here, so equals throws
			// and the NullPointerException handler below reports code -2.
			if(!errorCode.equals("00")){
				Intent it = new Intent();
				it.setAction("API_RESPONSE_CODE_FAILED");
				it.putExtra("ApiResponseCode", errorCode);
				it.putExtra("ApiResponseErrorMsg", errorMsg);
				// With no Context the failure cannot be broadcast, so the method just returns an
				// empty string.
				if (ctx == null) {
					return "";
				}
				it.setPackage(ctx.getPackageName());
				ctx.sendBroadcast(it);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-10");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-11");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-2");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		} catch (IOException e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-4");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		} catch (Exception e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-1");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		}

		// Reached only after a failure, so an empty result tells the caller the query did not
		// succeed.
		return "";
	}
	
	/**
	 * True only when both T556807 and T556808 are present and non-empty, T556807 is "000" and
	 * T556808 is not "000". For example "000" with "001" gives true, "000" with "000" gives false,
	 * and "001" with any value gives false.
	 */
	private static boolean isCreditCardEvent(String receiveData) {
		String t556807 = StringParser.getT556807(receiveData);
		String t556808 = StringParser.getT556808(receiveData);
		if(t556807 != null && !t556807.equals("") && t556808 != null && !t556808.equals("")){
		    if(t556807.equals("000") ){
	    		if(t556808.equals("000")){
	    			return false;
	    		}else{
	    			return true;
	    		}
		    }else{
		    	return false;
		    }
	    }else{
	    	return false;
	    }
		
	}
	
	/**
	 * Submits the caller's requestData with TRANS_REASON "A" and returns "00" on success. When
	 * requestData describes a credit card event, it first broadcasts the parsed T5568 fields.
	 */
	private String sendCampaignInfoConnect(Context ctx, String cardNumber, String logonPassword, String requestData){
		try {
			String sendData = ConnectData.xmlTag("0100", "0300");//SWITCHING_TRANS_CODE
			sendData = sendData + ConnectData.xmlTag("0200", cardNumber);//CARD_NUMBER
			sendData = sendData + ConnectData.xmlTag("0230", "A");//TRANS_REASON
			sendData = sendData + ConnectData.xmlTag("0232", logonPassword);//USER_PWD
			sendData = sendData + ConnectData.xmlTag("0300", "272500");//APP_TRANS_CODE
			sendData = sendData + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());//CURRENT_TIME
			sendData = sendData + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());//CURRENT_DATE
			sendData = sendData + ConnectData.xmlTag("4100", ConnectData.getUDID(ctx));//DEVICE
			sendData = sendData + ConnectData.xmlTag("4200", "90291319");
			sendData = sendData + ConnectData.xmlTag("5509", "A");
			
			// requestData is appended verbatim, so the caller must pass already tagged fields; it
			// is URL-encoded only as part of the whole Trans element.
			sendData = sendData + requestData;
			sendData = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + URLEncoder.encode("<" +"Trans>" + sendData + "</" +"Trans>", "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
	    	sendData = sendData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
	    	sendData = sendData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
	    	// Unlike the check path, the decoded text replaces sendData, so only parsed values
	    	// leave this method.
	    	sendData = URLDecoder.decode(sendData, "utf-8"); 
	    	XMLParser parser = new XMLParser();
	    	Document doc = parser.getDomElement(sendData);
			NodeList nl = doc.getElementsByTagName("TransXML");
			// One map is shared by all TransXML elements, so a later successful element overwrites
			// the keys written by an earlier one.
			HashMap<String, String> tag = new HashMap<String,String>();
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				errorCode = parser.getValue(e, "T3900");
				if(errorCode != null && errorCode.equals("00")){
					
					NodeList T5568 = doc.getElementsByTagName("T5568");
					// Runs only when the document holds at least one T5568 element anywhere. The
					// values are read from the current TransXML element e, so each pass of the
					// inner loop puts the same thirteen keys.
					if(T5568.getLength() > 0){
						for(int j=0;j<T5568.getLength();j++){
			            	 String t3700 = parser.getValue(e, "T3700");
			            	 String t556801 = parser.getValue(e, "T556801");
			            	 String t556802 = parser.getValue(e, "T556802");
			            	 String t556803 = parser.getValue(e, "T556803");
			            	 String t556804 = parser.getValue(e, "T556804");
			            	 String t556805 = parser.getValue(e, "T556805");
			            	 String t556806 = parser.getValue(e, "T556806");
			            	 String t556807 = parser.getValue(e, "T556807");
			            	 String t556808 = parser.getValue(e, "T556808");
			            	 String t556809 = parser.getValue(e, "T556809");
			            	 String t556810 = parser.getValue(e, "T556810");
			            	 String t556811 = parser.getValue(e, "T556811");
			            	 String t556812 = parser.getValue(e, "T556812");

			            	 t3700 = StringCheck.checkStringNotNull(t3700);
			            	 t556801 = StringCheck.checkStringNotNull(t556801);
			            	 t556802 = StringCheck.checkStringNotNull(t556802);
			            	 t556803 = StringCheck.checkStringNotNull(t556803);
			            	 t556804 = StringCheck.checkStringNotNull(t556804);
			            	 t556805 = StringCheck.checkStringNotNull(t556805);
			            	 t556806 = StringCheck.checkStringNotNull(t556806);
			            	 t556807 = StringCheck.checkStringNotNull(t556807);
			            	 t556808 = StringCheck.checkStringNotNull(t556808);
			            	 t556809 = StringCheck.checkStringNotNull(t556809);
			            	 t556810 = StringCheck.checkStringNotNull(t556810);
			            	 t556811 = StringCheck.checkStringNotNull(t556811);
			            	 t556812 = StringCheck.checkStringNotNull(t556812);
			            	 
			            	 tag.put("T3700", t3700);
			            	 tag.put("T556801", t556801);
			            	 tag.put("T556802", t556802);
			            	 tag.put("T556803", t556803);
			            	 tag.put("T556804", t556804);
			            	 tag.put("T556805", t556805);
			            	 tag.put("T556806", t556806);
			            	 tag.put("T556807", t556807);
			            	 tag.put("T556808", t556808);
			            	 tag.put("T556809", t556809);
			            	 tag.put("T556810", t556810);
			            	 tag.put("T556811", t556811);
			            	 tag.put("T556812", t556812);
						}
					}
					
					// Judged from the request sent, not the reply, so this broadcast depends on
					// the T556807 and T556808 values the caller put in requestData. HashMap is
					// Serializable, which lets the whole map travel in the Bundle under the key
					// "tag".
					if(isCreditCardEvent(requestData)){
						Intent it = new Intent();
						it.setAction("GET_EVENT_CREDIT_CARD_DATA_BS");
						Bundle b = new Bundle();
						b.putSerializable("tag", tag);
						it.putExtra("bundle", b);
						it.setPackage(ctx.getPackageName());
						ctx.sendBroadcast(it);
					}
					
				}
				//取得錯誤訊息說明
				String t3920 = parser.getValue(e, "T3920");
				// T3920 is read for every element, successful or not, so errorMsg may be set even
				// after success, but it is broadcast only on failure.
				if(t3920 != null && !t3920.equals("")){
					errorMsg = t3920;
				}
			}
			// Decided by the last TransXML element's code, because the loop never returns early.
			// An earlier "00" that already sent the credit card broadcast can still end in a
			// failure broadcast here. With no TransXML element, errorCode is null and the
			// NullPointerException handler reports -2.
			if(!errorCode.equals("00")){
				Intent it = new Intent();
				it.setAction("API_RESPONSE_CODE_FAILED");
				it.putExtra("ApiResponseCode", errorCode);
				it.putExtra("ApiResponseErrorMsg", errorMsg);
				if (ctx == null) {
					return "";
				}
				it.setPackage(ctx.getPackageName());
				ctx.sendBroadcast(it);
			}else{
				return errorCode;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-10");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-11");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-2");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		} catch (IOException e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-4");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		} catch (Exception e) {
			e.printStackTrace();
			Intent it = new Intent();
			it.putExtra("ApiResponseCode", "-1");
			it.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			it.setAction("API_RESPONSE_CODE_FAILED");
			if (ctx == null) {
				return "";
			}
			it.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(it);
		}
		
		return "";
	}
	
	@Override
	public String doInBackground(String... params) {
		// Each task makes only one request: the check path when the flag is false, the send path
		// when it is true.
		if(!isSendInfoOrNot){
			return checkCampaignInfoConnect(mContext, cardNumber, logonPassword, eventType);
		}else{
			return sendCampaignInfoConnect(mContext, cardNumber, logonPassword, requestData);
		}
	}
}
