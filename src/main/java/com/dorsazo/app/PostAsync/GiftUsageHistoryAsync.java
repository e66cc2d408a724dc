/*
 * Gets a card's usage history from a SOAP service on a background thread and turns the reply into
 * a list of GiftUsageHistoryItem rows. The constructor stores the card number, password, extra
 * parameter and Context. doInBackground passes these to checkGiftUsageHistoryConnect, which builds
 * a tag/value transaction, URL-encodes it inside a SOAP envelope and posts it. It then strips the
 * envelope from the reply, URL-decodes it and reads the TransXML elements. Failures are reported
 * by broadcasting an API_RESPONSE_CODE_FAILED Intent with a code and message, not by the return
 * value; the public responseCode and errorMsg fields keep the last values parsed.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.GiftUsageHistoryItem;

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
 * The result is the parsed list, or null when an exception was caught or a failure could not be
 * broadcast because there was no Context.
 */
public class GiftUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<GiftUsageHistoryItem>>{
	public String cardNumber;
	public String loginPw;
	public Context context;
	/**
	 * Overwritten from each TransXML element's T3900 value, so when there are several elements the
	 * last one wins; only "00" counts as success.
	 */
	public String responseCode;
	/**
	 * Starts empty and is only replaced by a non-empty T3920 value, so a failure broadcast carries
	 * an empty string when the server sent no message.
	 */
	public String errorMsg = "";
	public String extraParam;
	
	public GiftUsageHistoryAsync(Context context, String cardNumber, String loginPw, String extraParam){
		this.context = context;
		this.cardNumber = cardNumber;
		this.loginPw = loginPw;
		this.extraParam = extraParam;
	}

	@Override
	public ArrayList<GiftUsageHistoryItem> doInBackground(String... params) {		
		// Any arguments passed to execute are ignored; every input comes from the constructor
		// fields.
		return checkGiftUsageHistoryConnect(context, cardNumber, loginPw, extraParam);
	}
    
	private ArrayList<GiftUsageHistoryItem> checkGiftUsageHistoryConnect(Context context, String cardNumber, String loginPw, String extraParam){		
        try{
        	
			// The card number and password from the constructor go into the request unchanged, and
			// extraParam is sent under tag 1304.
			String jxml = "";
	    	jxml += ConnectData.xmlTag("0100", "0300");
	    	jxml += ConnectData.xmlTag("0200", cardNumber);
	    	jxml += ConnectData.xmlTag("0232", loginPw);
	    	jxml += ConnectData.xmlTag("0300", "249071");
	    	jxml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
	    	jxml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
	    	jxml += ConnectData.xmlTag("1304", extraParam);
	    	jxml += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
	    	jxml += ConnectData.xmlTag("4200", "90291319");
	    	jxml += ConnectData.xmlTag("5509", "A");
	    	
    		String xmlString = ""; 
			xmlString += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
			xmlString += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"; 
			xmlString += "<soap:Body>"; 
			xmlString += "<ChiefPosService xmlns=\"http://chiefpay.com/\">"; 
			// The whole Trans block is URL-encoded so its angle brackets travel as text inside
			// receiveData instead of becoming child elements of the SOAP body; the reply is
			// decoded the same way below.
			xmlString += "<receiveData>" + URLEncoder.encode("<Trans>" + jxml + "</Trans>", "utf-8") + "</receiveData>"; 
			xmlString += "</ChiefPosService>"; 
			xmlString += "</soap:Body>";
			xmlString += "</soap:Envelope>";
					
			String result = HttpConnectUtils.HttpConnectAddSoap(xmlString); 		
			// String.replace removes only this exact wrapper text, so a reply whose envelope
			// differs in attribute order or whitespace keeps its wrapper when it reaches the
			// decoder.
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			result = result.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			result = URLDecoder.decode(result, "utf-8");
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(result);
			NodeList nl = doc.getElementsByTagName("TransXML");
			ArrayList<GiftUsageHistoryItem> giftUsageHistoryItemArray = new ArrayList<GiftUsageHistoryItem>();

			// Rows are collected only from elements whose own code is "00"; responseCode and
			// errorMsg are overwritten per element.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				
				//取出 TAG T3900 的值
				responseCode = parser.getValue(e, "T3900");
				// A missing or empty T3900 becomes "96", a non-success code, so the check after
				// the loop still sends the failure broadcast.
				if(responseCode == null || responseCode.equals("")){
					responseCode = "96";
				}
				//取出 TAG T3920 的值
				String resultErrorMsg = parser.getValue(e, "T3920");
				if(resultErrorMsg != null && !resultErrorMsg.equals("")){
					errorMsg = resultErrorMsg;
				}
				if(responseCode.equals("00")){
					// The row count comes from the T5579 elements under the current TransXML
					// element, and each field is read from that element at index iItem.
					NodeList nlItem = e.getElementsByTagName("T5579");
					// A "00" element with no T5579 children adds no rows, so a success reply can
					// yield an empty list rather than null.
					if(nlItem.getLength() > 0){
						for (int iItem = 0; iItem < nlItem.getLength(); iItem++) {
							GiftUsageHistoryItem giftUsageHistoryItem = new GiftUsageHistoryItem();
							
							//取出 TAG T557901 的值
							String returnValueItem_T557901 = parser.getChildValue(e, "T557901", iItem);
							giftUsageHistoryItem.setT557901(returnValueItem_T557901);
							
							//取出 TAG T557902 的值
							String returnValueItem_T557902 = parser.getChildValue(e, "T557902", iItem);
							giftUsageHistoryItem.setT557902(returnValueItem_T557902);
							
							//取出 TAG T557903 的值
							String returnValueItem_T557903 = parser.getChildValue(e, "T557903", iItem);
							// Only non-empty values are passed to the formatter; null or empty
							// values are stored unchanged.
							if(returnValueItem_T557903 != null && !returnValueItem_T557903.equals(""))
							{
								//轉換成有千分位的數字
								returnValueItem_T557903 = StringParser.formatTheNumber(returnValueItem_T557903);
							}										
							giftUsageHistoryItem.setT557903(returnValueItem_T557903);
							
							//取出 TAG T557904 的值
							String returnValueItem_T557904 = parser.getChildValue(e, "T557904", iItem);
							giftUsageHistoryItem.setT557904(returnValueItem_T557904);
							
							//取出 TAG T557905 的值
							String returnValueItem_T557905 = parser.getChildValue(e, "T557905", iItem);
							giftUsageHistoryItem.setT557905(returnValueItem_T557905);
							
							//取出 TAG T557906 的值
							String returnValueItem_T557906 = parser.getChildValue(e, "T557906", iItem);
							giftUsageHistoryItem.setT557906(returnValueItem_T557906);
							
							//取出 TAG T557907 的值
							String returnValueItem_T557907 = parser.getChildValue(e, "T557907", iItem);
							giftUsageHistoryItem.setT557907(returnValueItem_T557907);
							
							//取出 TAG T557908 的值
							String returnValueItem_T557908 = parser.getChildValue(e, "T557908", iItem);
							giftUsageHistoryItem.setT557908(returnValueItem_T557908);
							
							//取出 TAG T557909 的值
							String returnValueItem_T557909 = parser.getChildValue(e, "T557909", iItem);
							giftUsageHistoryItem.setT557909(returnValueItem_T557909);
							
							//取出 TAG T557910 的值
							String returnValueItem_T557910 = parser.getChildValue(e, "T557910", iItem);
							giftUsageHistoryItem.setT557910(returnValueItem_T557910);
							
							//取出 TAG T557911 的值
							String returnValueItem_T557911 = parser.getChildValue(e, "T557911", iItem);
							// Same rule as T557903: the formatter is skipped for null or empty
							// values.
							if(returnValueItem_T557911 != null && !returnValueItem_T557911.equals(""))
							{
								//轉換成有千分位的數字
								returnValueItem_T557911 = StringParser.formatTheNumber(returnValueItem_T557911);
							}
							giftUsageHistoryItem.setT557911(returnValueItem_T557911);
							
							//取出 TAG T557912 的值
							String returnValueItem_T557912 = parser.getChildValue(e, "T557912", iItem);
							giftUsageHistoryItem.setT557912(returnValueItem_T557912);
							
							//取出 TAG T557913 的值
							String returnValueItem_T557913 = parser.getChildValue(e, "T557913", iItem);
							giftUsageHistoryItem.setT557913(returnValueItem_T557913);
							
							// One item is added per T5579 index, after all thirteen fields are
							// set.
							giftUsageHistoryItemArray.add(giftUsageHistoryItem);
						}			
					}
				}
			}
			// Tested on the last element's code. On failure with a Context, the broadcast is sent
			// and the list is still returned, holding any rows from earlier "00" elements. Without
			// a Context the method returns null.
			if(!responseCode.equals("00")){
				Intent i = new Intent();
	    		i.setAction("API_RESPONSE_CODE_FAILED");
	    		i.putExtra("ApiResponseCode", responseCode);
	    		i.putExtra("ApiResponseErrorMsg", errorMsg);
	    		if(context != null){
	    			context.sendBroadcast(i);
	    		}else{
	    			return null;
	    		}
			}			
			return giftUsageHistoryItemArray;				   				    
			
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-2");
			// The message is a Chinese "network error, please try again later" with the code
			// appended, so this block sends the text ending in "(-2)".
			i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-2)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(i);
			}else{
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-10");
			i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-10)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(i);
			}else{
				return null;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-11");
			i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-11)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(i);
			}else{
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-4");
			i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-4)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(i);
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent i = new Intent();
			i.putExtra("ApiResponseCode","-1");
			i.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-1)");
			i.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(i);
			}else{
				return null;
			}
		}
		// Reached after a caught exception once its failure broadcast has been sent.
		return null;
	}
}
