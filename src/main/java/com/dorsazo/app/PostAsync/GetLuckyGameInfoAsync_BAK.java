/*
 * Sends one SOAP request on a background thread with the card number, logon password and the
 * T5599Bool flag, then broadcasts the outcome to the given Context. The fields are written as tag
 * elements inside <Trans>, URL-encoded into the SOAP body, and the reply is stripped of its
 * envelope, URL-decoded and parsed as XML. For each TransXML element it reads the result code and
 * message. When the code is 00, it copies values from the T5532, T5538 and T5549 groups into a map
 * and stores T5574 in GlobalData.awardMessage. A success broadcast carries that map; failures and
 * exceptions broadcast API_RESPONSE_CODE_FAILED with a code and message unless the Context is
 * null.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.StringCheck;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetLuckyGameInfoAsync_BAK  extends AsyncTask<String, Void, Void>{

	private Context mContext ;
	private String cardNumber;
	private String logonPassword;
	private boolean T5599Bool ;
	@SuppressWarnings("unused")
	private String errorMsg = "";
	@SuppressWarnings("unused")
	private String errorCode;
	/**
	 * Map sent with the success broadcast. It is replaced by the map built in
	 * getLuckyGameInfoConnect only when that map has at least one entry, so an empty but non-null
	 * map is sent otherwise.
	 */
	private HashMap<String,String> hashMap = new HashMap<String, String>();
	
	public GetLuckyGameInfoAsync_BAK (Context mContext , String cardNumber , String logonPassword , boolean T5599Bool){
		this.mContext         = mContext ;
		this.cardNumber       = cardNumber ;
		this.logonPassword    = logonPassword ;
		this.T5599Bool        = T5599Bool ;
	}
	
	/**
	 * Runs the whole request, parse and broadcast cycle synchronously, so it has to run off the
	 * main thread, as doInBackground does; its inputs come from the fields through its parameters.
	 */
	private void getLuckyGameInfoConnect(Context mContext , String cardNumber , String logonPassword , boolean T5599Bool){
		try{
			String xml ="";
			
			String T5599String = "";
			// A true flag sends field 5599 as Y; false sends it as an empty value.
			if(T5599Bool){
				T5599String = "Y";
			}else{
				T5599String = "";
			}
			
			xml += ConnectData.xmlTag("0100", "0100");
			xml += ConnectData.xmlTag("0200", cardNumber);
			xml += ConnectData.xmlTag("0232", logonPassword);
			xml += ConnectData.xmlTag("0300", "249271");
			xml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
	        xml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			xml += ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
			xml += ConnectData.xmlTag("4200", "90291319");
			xml += ConnectData.xmlTag("4221", "APP-GAME");
			xml += ConnectData.xmlTag("5509", "A");
			xml += ConnectData.xmlTag("5599", T5599String);
			
			String soapXML =  "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://payservice.example/\"><receiveData>" + URLEncoder.encode("<Trans>" + xml + "</Trans>", "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			
			// If the response is null, the next replace throws NullPointerException, which is
			// reported as code -2.
			String soapResponse = HttpConnectUtils.HttpConnectAddSoap(soapXML);
			// strip the SOAP envelope so only the encoded result remains
			soapResponse = soapResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>", "");
   			soapResponse = soapResponse.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
   			
   			// The result body comes back URL-encoded like the request, so it must be decoded
   			// before the XML parse.
   			String decodeText = URLDecoder.decode(soapResponse, "utf-8");
   			
   			XMLParser parser = new XMLParser();
   			Document doc = parser.getDomElement(decodeText); 
			NodeList nl = doc.getElementsByTagName("TransXML");  
			
			// This local map shadows the field and is copied into it only after all TransXML
			// elements have been read.
			HashMap<String,String> hashMap = new HashMap<String, String>();
			
			for (int i = 0; i < nl.getLength(); i++) {    	    	    	  
				Element e = (Element) nl.item(i);
				
				// errorCode is overwritten for each element, so the code checked after the loop
				// belongs to the last element.
				this.errorCode = parser.getValue(e, "T3900");
        	    String errorMsg = parser.getValue(e, "T3920");
        	    
        	    // A null or empty message leaves the earlier errorMsg in place, which starts as an
        	    // empty string.
        	    if(errorMsg != null && !errorMsg.equals(""))
        	    {
        	    	this.errorMsg = errorMsg;
        	    }
        	    
        	    if(this.errorCode != null && this.errorCode.equals("00")){
        	    	
        	    	// Counts come from the current element, and values are read as the k-th child
        	    	// of that element.
        	    	NodeList nl1 = e.getElementsByTagName("T5549") ;
        	    	NodeList nl2 = e.getElementsByTagName("T5538") ;
        	    	NodeList nl3 = e.getElementsByTagName("T5532") ;
        	    	
				    // Each group writes under fixed keys plus a shared tag key, so a later item or
				    // group replaces earlier values in the same map; with all three groups
				    // present, tag ends as T5549.
				    if(nl3.getLength() > 0){
						for(int k = 0 ; k< nl3.getLength();k++){
							
							String T553206 = parser.getChildValue(e, "T553206", k);
							String T553202 = parser.getChildValue(e, "T553202", k);
							
							T553202  = StringCheck.checkStringNotNull(T553202);
							T553206  = StringCheck.checkStringNotNull(T553206);
							
							hashMap.put("tag", "T5532");
							hashMap.put("T553206",T553206);
							hashMap.put("T553202",T553202);
						}
					}
					
					if(nl2.getLength() > 0){
						for(int j = 0 ; j < nl2.getLength();j++){
							String T553805 = parser.getChildValue(e, "T553805", j);
							String T553809 = parser.getChildValue(e, "T553809", j);
							String T553810 = parser.getChildValue(e, "T553810", j);
							String T553811 = parser.getChildValue(e, "T553811", j);
							String T553814 = parser.getChildValue(e, "T553814", j);
							
							T553805 = StringCheck.checkStringNotNull(T553805);
							T553809 = StringCheck.checkStringNotNull(T553809);
							T553810 = StringCheck.checkStringNotNull(T553810);
							T553811 = StringCheck.checkStringNotNull(T553811);
							T553814 = StringCheck.checkStringNotNull(T553814);
	
							hashMap.put("tag","T5538");								
							hashMap.put("T553805", T553805);
							hashMap.put("T553809", T553809);
							hashMap.put("T553810", T553810);
							hashMap.put("T553811", T553811);
							hashMap.put("T553814", T553814);															
						}
					}
					
					if(nl1.getLength() > 0){
						for(int m=0; m < nl1.getLength(); m++){
							String T554913 = parser.getChildValue(e, "T554913", m);
							T554913 = StringCheck.checkStringNotNull(T554913);
							
							hashMap.put("tag","T5549");								
							hashMap.put("T554913",T554913);								
						}
					}
					
					
					// T5574 goes to the static GlobalData.awardMessage rather than into the
					// broadcast map.
					String T5574 = parser.getValue(e, "T5574");
					
					GlobalData.awardMessage = T5574;
        	    
        	    }
			}
			
			if(hashMap.size() > 0){
				this.hashMap = hashMap;
			}
			
			// A missing code, for example when the reply has no TransXML element, becomes 96,
			// which sends the failure broadcast below.
			if(this.errorCode == null || this.errorCode.equals("")){
        	    this.errorCode = "96";
        	}
			
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode",this.errorCode);
    		// errorMsg here is the field, since the copy declared inside the loop is out of scope.
    		intent.putExtra("ApiResponseErrorMsg", errorMsg);
    		
    		if(!this.errorCode.equals("00")){
    			
    			intent.setAction("API_RESPONSE_CODE_FAILED");
    			
    		}else{
    			
    			intent.setAction("API_RESPONSE_CODE_SUCCESS");
    			// The HashMap is attached as a Serializable extra.
    			intent.putExtra("GetLuckyGameResult", this.hashMap);
    			
    		}
    		// With no Context the intent is built but never sent, and the method just returns.
    		if (mContext == null) return;
    		
    		mContext.sendBroadcast(intent);
			
		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are IOException subclasses, so
			// they are caught before the IOException handler to get their own codes, -10 and -11.
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-10");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		if (mContext == null) return;
    		
    		mContext.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-11");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		if (mContext == null) return;
    		
    		mContext.sendBroadcast(intent);
		} catch (NullPointerException e){
			// Any NullPointerException in the body, such as from a null response, lands here as
			// -2; the catch comes before the general Exception handler so it keeps its own code.
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-2");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		if (mContext == null) return;
    		
    		mContext.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-4");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		if (mContext == null) return;
    		
    		mContext.sendBroadcast(intent);
		} catch (Exception e) {
			// Any exception not matched above is reported as -1.
			e.printStackTrace();
			Intent intent = new Intent();
    		intent.putExtra("ApiResponseCode","-1");
    		intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
    		intent.setAction("API_RESPONSE_CODE_FAILED");
    		if (mContext == null) return;

    		mContext.sendBroadcast(intent);
		}
		
	}



	@Override
	public Void doInBackground(String... params) {
		// params is ignored because all inputs come from the constructor; the task returns null
		// since the outcome is delivered only by broadcast.
		getLuckyGameInfoConnect(mContext, cardNumber, logonPassword, T5599Bool);
		return null;
	}

	
}
