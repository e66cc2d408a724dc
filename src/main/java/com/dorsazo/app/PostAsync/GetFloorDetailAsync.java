/*
 * Sends one card-specific request to a SOAP service on a background thread, returning the
 * service's result text on success and an empty string otherwise. The request is a Trans XML built
 * from fixed tags, the current time and date, the device ID and the caller's detail fragment,
 * URL-encoded into the SOAP body. The reply has its envelope removed, is URL-decoded and parsed
 * for TransXML entries. Every failure, whether a T3900 code other than "00" or an exception, is
 * broadcast as an API_RESPONSE_CODE_FAILED intent carrying a code and a message.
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
 * The String result is the envelope-stripped reply, still URL-encoded, on success, and "" on every
 * failure, so callers learn the failure's cause only from the broadcast.
 */
public class GetFloorDetailAsync extends AsyncTask<String, Void, String>{
	private Context mContext;
	/**
	 * XML fragment from the caller, sent as-is inside the Trans element after the standard tags.
	 */
	private String detail;
	private String cardNumber;
	/**
	 * Holds the T3900 code of the last TransXML entry examined; stays null when the reply has no
	 * such entry.
	 */
	private String responseCode;
	/**
	 * Starts empty so the failure broadcast carries "" when no entry gives a non-empty T3920.
	 */
	private String errorMsg="";
	public GetFloorDetailAsync(Context mContext,String cardNumber,String detail){
		this.mContext=mContext;
		this.cardNumber=cardNumber;
		this.detail=detail;
	}
	private String getFloorDetailConnect(Context mContext,String cardNumber,String detail){
		
		
		try {
			String xmlTrans = 		ConnectData.xmlTag("0100", "0300")+
			  			   			ConnectData.xmlTag("0200", cardNumber)+
			  			   			ConnectData.xmlTag("0300", "270153")+
			  			   			ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())+
			  			   			ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())+
			  			   			ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))+
			  			   			ConnectData.xmlTag("4200", "YOUR_TERMINAL_ID")+
			  			   			ConnectData.xmlTag("5509", "A");
			xmlTrans=xmlTrans+detail;
			// The Trans XML is URL-encoded so its angle brackets travel as text inside receiveData
			// rather than as SOAP markup.
			String httpResponse =  HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"+
					   	   		   URLEncoder.encode("<Trans>"+ xmlTrans+"</Trans>", "utf-8")+
					   			   "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
			// strip the SOAP envelope around the result
			String _Temp=httpResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			// The envelope prefix and suffix are removed by exact text match, leaving only the
			// service's URL-encoded result.
			_Temp=_Temp.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			httpResponse=_Temp;
			// The decoded copy is used only for parsing; the success path returns the
			// still-encoded httpResponse.
			String unsign=URLDecoder.decode(httpResponse,"utf-8");
	    	XMLParser parser = new XMLParser();
	 		Document doc = parser.getDomElement(unsign);
	 		NodeList nl = doc.getElementsByTagName("TransXML");
	 		// Entries are checked in order: the first with T3900 "00" returns at once; otherwise
	 		// the last non-empty T3920 among the failing entries becomes errorMsg.
	 		for(int i = 0; i < nl.getLength(); i++){
	 			Element e = (Element) nl.item(i);
	 			responseCode = parser.getValue(e, "T3900");
	 			if(	responseCode!=null && responseCode.equals("00")){ return httpResponse;}
	 			else{
	 				String errMsg=parser.getValue(e, "T3920");
	 				if(errMsg!=null && !errMsg.equals(""))
	 					errorMsg=errMsg;
	 			}
	 			
	 		}
	 		// responseCode is the last entry's code here; with no TransXML entries it is still
	 		// null, so this call throws NullPointerException and the -2 handler below reports it.
	 		if(!responseCode.equals("00")){
	 			Intent intent=new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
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
		// The execute arguments are ignored; all inputs come from the constructor fields.
		return getFloorDetailConnect(mContext,cardNumber,detail);
	}

}
