/*
 * Builds a transaction request from fixed tag values, the caller's request value, and the current
 * time, date and device ID. It wraps the request URL-encoded in a SOAP envelope and posts it
 * through HttpConnectUtils on a background thread. The reply is unwrapped, URL-decoded and parsed
 * as XML, and each TransXML element whose T3900 code is "00" adds one NewsItem per T5562 node. A
 * final code other than "00", or any caught exception, is reported by broadcasting an
 * API_RESPONSE_CODE_FAILED intent with ApiResponseCode and ApiResponseErrorMsg extras.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.PageFragmentNews.NewsItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The result is null after any caught exception. Otherwise it may still hold items from successful
 * elements even when a failure was broadcast.
 */
public class GetMessageListAsync extends AsyncTask<String, Void, ArrayList<NewsItem>> {
	public Context context;
	public String requestValue;
	/**
	 * Holds the T3900 value of the last TransXML element, or "96" when that element had none. It
	 * is public so it can be read after the task finishes.
	 */
	public String responseCode;
	/**
	 * Starts empty and is replaced only by a non-empty T3920 value, so the broadcast extra is
	 * never null and carries the last non-empty message seen.
	 */
	public String errorMessage = "";
	
	public GetMessageListAsync(Context context, String requestValue) {
		super();
		this.context = context;
		this.requestValue = requestValue;
	}
	
	@Override
	public ArrayList<NewsItem> doInBackground(String... params) {
		// Works on the context and request value given to the constructor, not on the execute
		// arguments.
		return getMessageListConnect(context, requestValue);
	}
	
	private ArrayList<NewsItem> getMessageListConnect(Context context, String requestValue){
		
		try {
			String xml = "";
			xml += ConnectData.xmlTag("0100", "0100");
			xml += ConnectData.xmlTag("0200", requestValue);
			xml += ConnectData.xmlTag("0300", "270123");
			xml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			xml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			xml += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			xml += ConnectData.xmlTag("4200", "MERCHANT_ID");
			xml += ConnectData.xmlTag("5509", "A");

			// The whole Trans block is URL-encoded into receiveData so its angle brackets do not
			// clash with the envelope markup.
			String data = "<Trans>" + xml + "</Trans>" ;
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
			sb.append("<soap:Body>");
			sb.append("<ChiefPosService xmlns=\"http://payservice.example/\">");
			sb.append("<receiveData>" + URLEncoder.encode(data, "utf-8") + "</receiveData>");
			sb.append("</ChiefPosService>");
			sb.append("</soap:Body>");
			sb.append("</soap:Envelope>");
			String SOAP = HttpConnectUtils.HttpConnectAddSoap(sb.toString());
			// String.replace removes the response wrapper only when it matches this literal
			// exactly, including attribute order. Any other wrapper is left in place and reaches
			// the parser.
			SOAP = SOAP.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://payservice.example/\"><ChiefPosServiceResult>", "");
			SOAP = SOAP.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			
			// 解碼回應內容
			SOAP = URLDecoder.decode(SOAP, "utf-8");
			
			XMLParser parse = new XMLParser();
			Document doc = parse.getDomElement(SOAP);
			// Each TransXML element is handled in turn, and later elements overwrite responseCode,
			// so only the last one decides whether a failure is broadcast.
			NodeList nl = doc.getElementsByTagName("TransXML");
			
			ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
			
			for(int i=0 ; i < nl.getLength() ; i++){
				Element e = (Element) nl.item(i);
				
				this.responseCode = parse.getValue(e, "T3900");
				String temp = parse.getValue(e, "T3920");
				if(null != temp && !temp.equals("")){
					errorMessage = temp;
				}
				
				/** 判斷接收到的電文 ResponseCode 是否為空 **/
				if(null != this.responseCode && !this.responseCode.equals("")){
					
				}else{
					// Example: if the last element has no T3900, responseCode stays "96" and the
					// final check broadcasts "96".
					this.responseCode = "96";
					continue;
				}
				
				/** 若 ResponseCode 不為 00 (表示成功) 則 跳開本次解析繼續下次for迴圈 **/
				if(!parse.getValue(e, "T3900").equals("00")){
					// Elements with a non-"00" code still set responseCode and errorMessage above,
					// but they add no items.
					continue;
				}
				
				// 抓取資料的節點
				NodeList nl2 = e.getElementsByTagName("T5562");
				
				if(nl2.getLength() > 0){
					for(int j = 0 ; j < nl2.getLength() ; j++){
						NewsItem addItem = new NewsItem();
						// j is passed for all eight fields, so each T5562 entry yields its own
						// item.
						String birthId = parse.getChildValue(e, "T556201" , j);
						String sendType = parse.getChildValue(e, "T556202" , j);
						String title = parse.getChildValue(e, "T556203" , j);
						String messageGroup = parse.getChildValue(e, "T556204" , j);
						String messageCode0 = parse.getChildValue(e, "T556205" , j);
						String messageCode = parse.getChildValue(e, "T556206" , j);
						String startDate = parse.getChildValue(e, "T556207" , j);
						String endDate = parse.getChildValue(e, "T556208" , j);

						birthId = StringCheck.checkStringNotNull(birthId);
						sendType = StringCheck.checkStringNotNull(sendType);
						title = StringCheck.checkStringNotNull(title);
						messageGroup = StringCheck.checkStringNotNull(messageGroup);
						messageCode0 = StringCheck.checkStringNotNull(messageCode0);
						messageCode = StringCheck.checkStringNotNull(messageCode);
						startDate = StringCheck.checkStringNotNull(startDate);
						endDate = StringCheck.checkStringNotNull(endDate);

						addItem.setT556201(birthId);
						addItem.setT556202(sendType);
						addItem.setT556203(title);
						addItem.setT556204(messageGroup);
						addItem.setT556205(messageCode0);
						addItem.setT556206(messageCode);
						addItem.setT556207(startDate);
						addItem.setT556208(endDate);
						newsItems.add(addItem);
					}
				}
			}
			
			// 檢查 ResponseCode 若不為 00 (成功) 則 發送廣播告知原因
			if(!this.responseCode.equals("00")){
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", this.responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMessage);
				if(context != null){
					context.sendBroadcast(intent);
				}else{
					// Without a context no broadcast can be sent, so the caller gets null instead
					// of the list.
					return null;
				}
			}
			
			// Reached when the final code is "00" or after a failure was broadcast, so a non-empty
			// list can arrive together with a failure broadcast.
			return newsItems;
			
		} catch (ClientProtocolException cpe) {
			// ClientProtocolException and SocketTimeoutException are both IOException subclasses.
			// Their handlers must come before the IOException one to report -10 and -11 rather
			// than -4.
			cpe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
				return null;
			}else{
				return null;
			}
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
				return null;
			}else{
				return null;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
				return null;
			}else{
				return null;
			}
		} catch (NullPointerException npe){
			// A NullPointerException anywhere in the try is reported as -2 rather than reaching
			// the generic -1 handler.
			npe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
				return null;
			}else{
				return null;
			}
		} catch (Exception e) {
			// Every other exception is reported as -1. Each handler returns null whether or not a
			// context was present to broadcast.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
				return null;
			}else{
				return null;
			}
		}
	}
}
