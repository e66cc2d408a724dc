/*
 * Sends a card-specific request to a SOAP service on a background thread, optionally narrowed by a
 * category, and returns the service's result text on success or an empty string. typeOfInfo from 1
 * to 4 adds a 4213 block holding one category value; any other value sends the request unfiltered.
 * The Trans XML is URL-encoded into the SOAP body; the reply has its envelope removed, is
 * URL-decoded and scanned for TransXML entries. A T3900 of "00" returns the still-encoded result,
 * while other codes and every exception are broadcast as API_RESPONSE_CODE_FAILED with a code and
 * message.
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
 * One instance serves one execute call; errorCode and errorMsg carry that run's state up to the
 * broadcast.
 */
public class GetFoodInfoAsync extends AsyncTask<String, Void, String>{
	private Context mContext;
	private int typeOfInfo;//1:RESTAURANT 2:COFFEE 3:FOOD_COURT 4:VEGAN, other values: no filter
	/**
	 * errorCode ends as the code of the last entry examined, with "96" substituted for a missing
	 * or empty T3900.
	 */
	private String cardNumber,errorCode;
	private String errorMsg="";
	public GetFoodInfoAsync(Context mContext,String cardNumber,int typeOfInfo){
		this.mContext=mContext;
		this.cardNumber=cardNumber;
		this.typeOfInfo=typeOfInfo;
	}
	private String getFoodInfoConnect(Context mContext,String cardNumber,int typeOfInfo){
		
		
		try {
			String xmlTrans = 		ConnectData.xmlTag("0100", "0300")+
			  			   			ConnectData.xmlTag("0200", cardNumber)+
			  			   			ConnectData.xmlTag("0300", "270153")+
			  			   			ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())+
			  			   			ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())+
			  			   			ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))+
			  			   			ConnectData.xmlTag("4200", "YOUR_TERMINAL_ID")+
			  			   			ConnectData.xmlTag("5509", "A");
			// Only values 1 to 4 add a filter; for example typeOfInfo 2 appends a 4213 tag
			// wrapping 421304 with COFFEE, while 0 or 5 append nothing.
			if(typeOfInfo==1){
				xmlTrans=xmlTrans+ConnectData.xmlTag("4213", ConnectData.xmlTag("421304", "RESTAURANT"));
			}
			else if(typeOfInfo==2){
				xmlTrans=xmlTrans+ConnectData.xmlTag("4213", ConnectData.xmlTag("421304", "COFFEE"));
			}
			else if(typeOfInfo==3){
				xmlTrans=xmlTrans+ConnectData.xmlTag("4213", ConnectData.xmlTag("421304", "FOOD_COURT"));
			}
			else if(typeOfInfo==4){
				xmlTrans=xmlTrans+ConnectData.xmlTag("4213", ConnectData.xmlTag("421304", "VEGAN"));
			}
			
			// The whole Trans element is URL-encoded so it travels as text inside receiveData.
			String httpResponse =  HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"+
					   	   										   URLEncoder.encode("<Trans>"+ xmlTrans+"</Trans>", "utf-8")+
					   												"</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
			// strip the SOAP envelope around the result
			String _Temp=httpResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			// Exact-match removal of the envelope prefix and suffix leaves the URL-encoded result
			// text.
			_Temp=_Temp.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			httpResponse=_Temp;
			// The decoded text is used only for parsing; the success path returns the encoded
			// httpResponse.
			String unsign=URLDecoder.decode(httpResponse,"utf-8");
	    	XMLParser parser = new XMLParser();
	 		Document doc = parser.getDomElement(unsign);
	 		NodeList nl = doc.getElementsByTagName("TransXML");
	 		for(int i = 0; i < nl.getLength(); i++){
	 			Element e = (Element) nl.item(i);
	 			errorCode = parser.getValue(e, "T3900");
	 			// A missing or empty code becomes "96" and skips the success test; otherwise T3900
	 			// is read again and compared with "00", and a match returns at once.
	 			if(errorCode==null || errorCode.equals("")) 
	 				errorCode="96";	
	 			else if(parser.getValue(e, "T3900").equals("00")){  return httpResponse;}
	 			// Reached for every entry that did not succeed, including the "96" case, so the
	 			// last non-empty T3920 becomes errorMsg.
	 			String errMsg=parser.getValue(e, "T3920");
 				if(errMsg!=null && !errMsg.equals(""))
 					errorMsg=errMsg;
	 			
	 		}
	 		// With entries present this always holds, since "00" returned inside the loop; with
	 		// none, errorCode is null, the call throws NullPointerException and the -2 handler
	 		// reports it.
	 		if(!errorCode.equals("00")){
				Intent intent=new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", errorCode);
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
		} catch (NullPointerException e) {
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
		// The execute arguments are ignored; card number and category come from the constructor.
		return getFoodInfoConnect(mContext,cardNumber,typeOfInfo);
	}

}
