/*
 * Sends a card number and password to a SOAP gateway on a background thread and turns the reply
 * into a list of EventTypeItem pairs. doInBackground passes the constructor's context, card number
 * and password to checkEventTypeConnect. That method builds tagged fields with ConnectData, wraps
 * them in <Trans>, URL-encodes them into the SOAP body and sends them through HttpConnectUtils.
 * The reply has its envelope stripped, is URL-decoded and is parsed by XMLParser, and each
 * TransXML element's T3900 decides success. A non-"00" code or a caught exception goes out as an
 * API_RESPONSE_CODE_FAILED broadcast with a code and message; exceptions make the task yield null.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.EventTypeItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CheckEventTypeAsync extends AsyncTask<String, Void, ArrayList<EventTypeItem>> {
	private Context mContext;
	/**
	 * errorCode starts null and is overwritten for each TransXML element, so after the loop it
	 * holds the last element's T3900. errorMsg starts empty, so the failure broadcast carries ""
	 * when no element has a non-empty T3920.
	 */
	private String errorCode,errorMsg="";
	private String cardNumber,logonPassword;
	
	public CheckEventTypeAsync(Context context,String cardNumber,String logonPassword) {
		mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
	}

	/**
	 * Returns the collected items, an empty list when no element reports "00", or null after a
	 * caught exception or when a failure must be broadcast but context is null.
	 */
	private ArrayList<EventTypeItem> checkEventTypeConnect(Context context,String cardNumber,String logonPassword) {
		
		try {
			String T0100 = ConnectData.xmlTag("0100", "0300");
			String T0200 = ConnectData.xmlTag("0200", cardNumber);
			String T0230 = ConnectData.xmlTag("0230", "T");
			String T0232 = ConnectData.xmlTag("0232", logonPassword);
			String T0300 = ConnectData.xmlTag("0300", "272500");		
			String T1200 = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			String T1300 = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			String T4100 = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			String T4200 = ConnectData.xmlTag("4200", "90291319");		
			String T5509 = ConnectData.xmlTag("5509", "A");
			String TransData = T0100+T0200+T0230+T0232+T0300+T1200+T1300+T4100+T4200+T5509;
			String postData = "<Trans>" + TransData + "</Trans>";
	        // The <Trans> XML is URL-encoded so its angle brackets travel as text inside
	        // receiveData rather than as child elements of the SOAP body; the reply is decoded the
	        // same way below.
	        String postData2 = URLEncoder.encode(postData,"utf-8");
			String response = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posgateway.example/\"><receiveData>"
					+postData2+"</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
			// strip the SOAP envelope from the reply
			response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			response = URLDecoder.decode(response, "utf-8");
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(response);

			// Each TransXML element is checked on its own, and items from every element whose
			// T3900 is "00" go into one shared list.
			NodeList nl = doc.getElementsByTagName("TransXML");
			ArrayList<EventTypeItem>  eventTypeItems =  new ArrayList<EventTypeItem>();
			for(int i =0;i<nl.getLength();i++){

				Element e = (Element) nl.item(i);
				errorCode = parser.getValue(e, "T3900");

				// A null or non-"00" T3900 skips item parsing for this element, but a T3920
				// message is still picked up below.
				if(errorCode!=null && errorCode.equals("00")){
					// The count comes from T5568 within e, and each value is read from e by
					// index x.
					NodeList eventNodes = e.getElementsByTagName("T5568");
					if(eventNodes.getLength()>0){
						for(int x =0;x<eventNodes.getLength();x++){
							EventTypeItem eventTypeItem = new EventTypeItem();
							String ticketNumber = parser.getChildValue(e,"T556803",x);
							String eventType = parser.getChildValue(e,"T556818",x);
							ticketNumber =StringCheck.checkStringNotNull(ticketNumber);
							eventType = StringCheck.checkStringNotNull(eventType);
							eventTypeItem.setT556803(ticketNumber);
							eventTypeItem.setT556818(eventType);
							eventTypeItems.add(eventTypeItem);
						}
					}
				}
				// T3920 is read for every element, success or not; a later non-empty value
				// replaces an earlier one, so the broadcast carries the last message seen.
				String code = parser.getValue(e,"T3920");
				if(code!= null && !code.equals("")){
					errorMsg = code;
				}
			}

			// Only the last element's code decides. With elements coded "00" then "05", the first
			// element's items are still returned, and a broadcast with "05" is sent too. With no
			// TransXML element, errorCode is still null, so this call throws NullPointerException,
			// which the -2 handler reports.
			if(!errorCode.equals("00")){
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode",errorCode);
				intent.putExtra("ApiResponseErrorMsg",errorMsg);
				// The null-context check returns null instead of the list, so without a context a
				// failure code yields null.
				if(context == null)return null;
				context.sendBroadcast(intent);
			}

			return eventTypeItems;

		} catch (ClientProtocolException e) {
			e.printStackTrace();	
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-10");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return null;
			context.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-11");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return null;
			context.sendBroadcast(intent);
		} catch (NullPointerException e) {
			e.printStackTrace();	
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-2");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return null;
			context.sendBroadcast(intent);
		}catch (IOException e) {
			e.printStackTrace();	
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-4");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return null;
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-1");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return null;
			context.sendBroadcast(intent);
		}
		// Reached only after a caught exception whose broadcast was sent; every other path returns
		// inside the try.
		return null;

	}
	      
	/**
	 * params is ignored and all inputs come from the constructor. AsyncTask runs this off the main
	 * thread and hands the list, possibly null, to onPostExecute.
	 */
	@Override
	public ArrayList<EventTypeItem>  doInBackground(String... params) {
		
		return this.checkEventTypeConnect(mContext,cardNumber,logonPassword);
	}

}
