/*
 * Requests a list-style result for this device from a SOAP service on a background thread, without
 * a card number, and returns the service's result text on success or an empty string. The Trans
 * XML holds fixed tags, the current time and date and the device ID, and is URL-encoded into the
 * SOAP body. The reply has its envelope removed, is URL-decoded and scanned for TransXML entries;
 * the first entry with T3900 "00" ends the call. Otherwise, and on any exception, an
 * API_RESPONSE_CODE_FAILED intent with a code and message is broadcast.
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

/**
 * Meant to be run once through execute; the code and message fields keep the state of that single
 * run.
 */
public class GetFloorInfoAsync extends AsyncTask<String, Void, String>{
	private Context mContext;
	/**
	 * T3900 of the last entry examined, replaced by "96" when that entry has no code, so a reply
	 * whose entries lack T3900 still broadcasts a code.
	 */
	private String errorCode;
	private String errorMsg="";
	public GetFloorInfoAsync(Context mContext){
		this.mContext=mContext;
	}
	private String getFloorInfoConnect(Context mContext){
		
		
		try {
			String xmlTrans = 		ConnectData.xmlTag("0100", "0300")+
									ConnectData.xmlTag("0300", "270152")+
									ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())+
									ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())+
									ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))+
			  			   			ConnectData.xmlTag("4200", "YOUR_TERMINAL_ID")+
									ConnectData.xmlTag("5509", "A");
			// URL-encoding makes the nested Trans XML plain text inside receiveData.
			String httpResponse =  HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"+
					   	   										   URLEncoder.encode("<Trans>"+ xmlTrans+"</Trans>", "utf-8")+
					   													"</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
			// strip the SOAP envelope around the result
			String _Temp=httpResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			// Both replace calls strip the exact envelope text, leaving the URL-encoded result
			// that is returned on success.
			_Temp=_Temp.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			httpResponse=_Temp;
			// Only this decoded copy is parsed; the return value stays encoded.
			String unsign=URLDecoder.decode(httpResponse,"utf-8");
	    	XMLParser parser = new XMLParser();
	 		Document doc = parser.getDomElement(unsign);
	 		NodeList nl = doc.getElementsByTagName("TransXML");
	 		for(int i = 0; i < nl.getLength(); i++){
	 			Element e = (Element) nl.item(i);
	 			errorCode = parser.getValue(e, "T3900");
	 			// Success returns immediately, so later entries are not inspected.
	 			if(errorCode!=null && errorCode.equals("00")){ return httpResponse;}
	 			else{
	 				// A missing or empty T3900 is reported as "96".
	 				if(this.errorCode==null || this.errorCode.equals(""))
	 					this.errorCode="96";	
	 				// Each failing entry with a non-empty T3920 overwrites errorMsg, so the last
	 				// such message wins.
	 				String errMsg=parser.getValue(e, "T3920");
	 				if(errMsg!=null && !errMsg.equals(""))
	 					errorMsg=errMsg;
	 			}
	 		}
	 		// With an empty TransXML list errorCode is still null, so this throws
	 		// NullPointerException and the -2 handler reports it; with entries it never equals
	 		// "00" here, because that case returned inside the loop.
	 		if(!this.errorCode.equals("00")){
				Intent intent=new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", this.errorCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				if(mContext!=null) mContext.sendBroadcast(intent);
			}
			
			return "";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent=new Intent();
			intent.putExtra("ApiResponseCode","-10");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext!=null) mContext.sendBroadcast(intent);
			return "";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent=new Intent();
			intent.putExtra("ApiResponseCode","-11");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext!=null) mContext.sendBroadcast(intent);
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent=new Intent();
			intent.putExtra("ApiResponseCode","-4");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext!=null) mContext.sendBroadcast(intent);
			return "";
		}  catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent=new Intent();
			intent.putExtra("ApiResponseCode","-2");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext!=null) mContext.sendBroadcast(intent);
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent=new Intent();
			intent.putExtra("ApiResponseCode","-1");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(mContext!=null) mContext.sendBroadcast(intent);
			return "";
		}
	}
	@Override
 	public String doInBackground(String... params) {
		// Ignores the execute arguments and uses the Context given to the constructor.
		return getFloorInfoConnect(mContext);
	}

}
