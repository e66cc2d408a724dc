/*
 * Sends a SOAP request with the card number and logon password on a background thread and returns
 * the raw server reply when it reports success. The request is built as tag elements inside
 * <Trans>, URL-encoded into the SOAP body. The reply is stripped of its envelope, URL-decoded and
 * parsed so that the result codes can be checked. On the first TransXML element with code 00, the
 * unmodified response is returned for the caller to parse. Otherwise it broadcasts
 * API_RESPONSE_CODE_FAILED with a code and message and returns an empty string.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetLuckyNumberDataAsync  extends AsyncTask<String, Void, String>{

	public Context mContext ;
	public String cardNumber;
	public String logonPassword;
	@SuppressWarnings("unused")
	public String errorMsg = "";
	@SuppressWarnings("unused")
	public String errorCode;
	/**
	 * Holds the reply exactly as received, envelope included; this is the value a success returns.
	 */
	@SuppressWarnings("unused")
	public String soapResponse;
	
	public GetLuckyNumberDataAsync (Context mContext , String cardNumber , String logonPassword ){
		this.mContext         = mContext ;
		this.cardNumber       = cardNumber ;
		this.logonPassword    = logonPassword ;
	}
	
	private String getLuckyNumberConnect(Context mContext , String cardNumber , String logonPassword){
		try{
			String xml ="";
			
			xml += ConnectData.xmlTag("0100", "0100");
			xml += ConnectData.xmlTag("0200", cardNumber);
			xml += ConnectData.xmlTag("0232", logonPassword);
			xml += ConnectData.xmlTag("0300", "207100");
			xml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
	        xml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			xml += ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
			xml += ConnectData.xmlTag("4200", "90291319");
			xml += ConnectData.xmlTag("5509", "A");
			
			String soapXML =  "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://payservice.example/\"><receiveData>" + URLEncoder.encode("<Trans>" + xml + "</Trans>", "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			
			String soapResponse = HttpConnectUtils.HttpConnectAddSoap(soapXML);
			// Saved before the envelope is stripped, so the returned success value still contains
			// the SOAP wrapper and the URL-encoded body.
			this.soapResponse   = soapResponse;
			// strip the SOAP envelope so only the encoded result remains
			soapResponse        = soapResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>", "");
			soapResponse        = soapResponse.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
   			
   			String decodeText = URLDecoder.decode(soapResponse, "utf-8");
   			
   			XMLParser parser = new XMLParser();
   			Document doc = parser.getDomElement(decodeText); 
			NodeList nl = doc.getElementsByTagName("TransXML");  
			
			for (int i = 0; i < nl.getLength(); i++) {			   	    
	    	    Element e = (Element) nl.item(i);
	    	    
	    	    // Returns at the first element whose code is 00, so a later element can still make
	    	    // the call succeed after an earlier one failed.
	    	    this.errorCode = parser.getValue(e, "T3900");
	    	    
	    	    if(this.errorCode != null && this.errorCode.equals("00")){
	    	    	
	    	    	return this.soapResponse;
	    	    	
	    	    }else{
	    	    	
	    	    	// Only failing elements record a message; a null or empty one keeps the
	    	    	// previous text.
	    	    	String errorMsg = parser.getValue(e, "T3920");
	    	    	
	    	    	if(errorMsg != null && !errorMsg.equals(""))
	    	    	{
	    	    		this.errorMsg = errorMsg;
	    	    	}
	    	    	
	    	    }
			}
			
			// If the reply had no TransXML element, errorCode is still null here, so this call
			// throws NullPointerException, which is reported as -2.
			if(!this.errorCode.equals("00")){
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode",this.errorCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				
				// Returning before sendBroadcast means a null Context gives an empty result and no
				// broadcast.
				if (mContext == null) return "";
	    		
	    		mContext.sendBroadcast(intent);
			}
			
		} catch (ClientProtocolException e) {
			// Exceptions map to -10, -11, -4, -2 and -1, and each message ends with its code in
			// parentheses; the IOException subclasses are caught first so that they keep their own
			// codes.
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-10");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		
    		if (mContext == null) return "";
    		
    		mContext.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-11");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		
    		if (mContext == null) return "";
    		
    		mContext.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-4");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		
    		if (mContext == null) return "";
    		
    		mContext.sendBroadcast(intent);
		} catch (NullPointerException e){
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-2");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		
    		if (mContext == null) return "";
    		
    		mContext.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-1");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		
    		if (mContext == null) return "";
    		
    		mContext.sendBroadcast(intent);
		}
		
		// Every path that does not succeed ends with an empty string, so callers can treat an
		// empty result as failure.
		return "";
	}
	
	@Override
	public String doInBackground(String... params) {
		// The returned string becomes the AsyncTask result; params is ignored because the inputs
		// come from the constructor.
		return getLuckyNumberConnect(mContext, cardNumber, logonPassword);
	}
}
