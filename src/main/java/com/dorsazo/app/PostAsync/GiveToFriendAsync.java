/*
 * Sends a give-to-friend transaction for the stored member on a background thread and returns the
 * server's response code as a String. The card number and password are read from shared
 * preferences and combined with fixed tag/value fields and the caller's extraXml. The result is
 * URL-encoded inside a SOAP envelope and posted, and the reply is unwrapped, URL-decoded and
 * scanned for TransXML elements. The first element whose T3900 is "00" ends the call with "00".
 * Otherwise an API_RESPONSE_CODE_FAILED Intent with the code and message is broadcast, and
 * exceptions map to negative codes.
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

public class GiveToFriendAsync extends AsyncTask<String, Void, String> {
	private Context mContext;
	private String responseCode;
	/**
	 * Stays empty unless an element carries a non-empty T3920 value, so broadcasts never pass a
	 * null message from here.
	 */
	private String errorMsg = "";
	private String extraXml;
	
	public GiveToFriendAsync(Context context, String extraXml){
		mContext = context;
		this.extraXml = extraXml;
	}	
	
	@Override
	public String doInBackground(String... params) {
		// The execute arguments are ignored; the Context and extraXml come from the constructor.
		return sendExchangeUseConnect(mContext, extraXml);		
	}
	
	private String sendExchangeUseConnect(Context context, String extraXml){
		try {
			// The credentials are read from stored member preferences when the task runs; the
			// caller does not supply them.
			String cardnumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
			String loginpw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
			
			String jxml = "";
			jxml += ConnectData.xmlTag("0100", "0200");
			jxml += ConnectData.xmlTag("0200", cardnumber);
			jxml += ConnectData.xmlTag("0232", loginpw);
			jxml += ConnectData.xmlTag("0300", "515050");
			jxml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			jxml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			jxml += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			jxml += ConnectData.xmlTag("4200", "90291319");
			jxml += ConnectData.xmlTag("5509", "A");			
			// extraXml is appended as raw text after the fixed fields and encoded with them, so it
			// must already be tag-formatted XML for the Trans block to parse on the server.
			jxml += extraXml;
	    	
			String xmlString = ""; 
			xmlString += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
			xmlString += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"; 
			xmlString += "<soap:Body>"; 
			xmlString += "<ChiefPosService xmlns=\"http://chiefpay.com/\">"; 
			// URL-encoding keeps the Trans markup as plain text inside receiveData; the reply is
			// decoded the same way after unwrapping.
			xmlString += "<receiveData>" + URLEncoder.encode("<Trans>" + jxml + "</Trans>", "utf-8") + "</receiveData>"; 
			xmlString += "</ChiefPosService>"; 
			xmlString += "</soap:Body>";
			xmlString += "</soap:Envelope>";
					
			String result = HttpConnectUtils.HttpConnectAddSoap(xmlString); 		
			// Only this exact wrapper text is removed; a different attribute order or whitespace
			// leaves the envelope in the string.
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			result = result.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			result = URLDecoder.decode(result, "utf-8");
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(result);
			NodeList nl = doc.getElementsByTagName("TransXML");
			// Returns at the first "00". Otherwise each element overwrites responseCode and a
			// non-empty T3920 overwrites errorMsg, so the last element decides what is reported.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");
				// The null check must come before equals because the "96" default is applied only
				// afterwards.
				if(responseCode != null && responseCode.equals("00")){
					return responseCode;
				}
				if(responseCode == null || responseCode.equals("")){
					responseCode = "96";
				}
				//取出 TAG T3920 的值
				String resultErrorMsg = parser.getValue(e, "T3920");
				if(resultErrorMsg != null && !resultErrorMsg.equals("")){
					errorMsg = resultErrorMsg;
				}
			}
			// If the loop ran, reaching this point means no element reported "00".
			if(!responseCode.equals("00")){
				Intent intent = new Intent();
	    		intent.setAction("API_RESPONSE_CODE_FAILED");
	    		intent.putExtra("ApiResponseCode", responseCode);
	    		intent.putExtra("ApiResponseErrorMsg", errorMsg);
	    		if(context != null){
	    			context.sendBroadcast(intent);
	    		}else{
	    			// Without a Context the failure cannot be broadcast, so "96" is returned in
	    			// place of the server's code.
	    			return "96";
	    		}
			}
			return responseCode;	   				    
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}
			return "-10";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}
			return "-11";
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}
			return "-4";
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}
			return "-2";
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}
			return "-1";
		}
	}

}
