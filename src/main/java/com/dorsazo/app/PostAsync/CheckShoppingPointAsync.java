/*
 * Runs one SOAP request on a background thread to fetch point and wallet data for a card, then
 * turns the reply into tagged maps plus a shared wallet list. doInBackground hands the fields set
 * in the constructor to checkShoppingPointConnect. That method builds a Trans XML string of tagged
 * fields, URL-encodes it inside a SOAP envelope and posts it through HttpConnectUtils. It then
 * strips the fixed response envelope and URL-decodes the payload before DOM parsing. When a
 * TransXML element carries code "00", T5532 and T5567 entries become maps in the returned list,
 * and T5533 entries replace GlobalData.walletDetailItemList. A different final code, or any caught
 * exception, is reported by broadcasting an API_RESPONSE_CODE_FAILED intent.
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
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.WalletDetailItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The task result is the list of tagged maps, or null when an exception is caught or when the
 * context is null on a failed code.
 */
public class CheckShoppingPointAsync extends AsyncTask<String, Void, ArrayList<Object>> {

	public Context context;
	public String cardNumber;
	public String loginPassword;
	public String requestDate;
	/**
	 * Written once per TransXML element while parsing, so after the loop it holds the last
	 * element's code, which decides whether a failure is broadcast.
	 */
	public String responseCode;
	/**
	 * Starts empty and is replaced only by a non-empty T3920 value, so an earlier element's
	 * message survives a later element with an empty one.
	 */
	public String errorMsg = "";
	
	/**
	 * Only stores the inputs; the request runs when the task executes doInBackground.
	 */
	public CheckShoppingPointAsync(Context context, 
			String cardNumber,
			String loginPassword,
			String requestDate) {
		this.context = context;
		this.cardNumber = cardNumber;
		this.loginPassword = loginPassword;
		this.requestDate = requestDate;		
	}

	/**
	 * On a final code other than "00" the failure is broadcast, yet obj is still returned, holding
	 * whatever earlier "00" elements added.
	 */
	private ArrayList<Object> checkShoppingPointConnect(Context context,
			String cardNumber,
			String loginPassword,
			String requestDate) {

		try {
			
			// Each xmlTag call appends one field, and the order of these calls is the order of the
			// fields inside <Trans>.
			String Trans = "";

			Trans += ConnectData.xmlTag("0100", "0100");
			Trans += ConnectData.xmlTag("0200", cardNumber);
			Trans += ConnectData.xmlTag("0232", loginPassword);
			Trans += ConnectData.xmlTag("0300", "200171");
			// Time and date are taken from ConnectData at the moment the request is built, not
			// when the task was created.
			Trans += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			Trans += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			Trans += ConnectData.xmlTag("1304", requestDate);
			Trans += ConnectData.xmlTag("4100", ConnectData.getUDID(context));  
			Trans += ConnectData.xmlTag("4200", "90291319");
			Trans += ConnectData.xmlTag("5509", "A");
			
			

			// Only the inner <Trans> document is URL-encoded, so its angle brackets travel as %3C
			// and %3E text inside receiveData instead of as nested elements of the envelope.
			String encodeFront = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
					"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soap:Body><ChiefPosService xmlns=\"http://pos-gateway.example/\">" +
					"<receiveData>" +
					URLEncoder.encode("<Trans>" + Trans + "</Trans>", "utf-8") +
					"</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			// Errors raised by this call fall into the catch blocks below, chosen by exception
			// type.
			String output = HttpConnectUtils.HttpConnectAddSoap(encodeFront);
			
			// The response envelope is removed by exact string match, so these two strings must
			// equal the server's text character for character; if they differ, nothing is stripped
			// and the whole envelope is decoded and parsed.
			String replaceStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-gateway.example/\"><ChiefPosServiceResult>"; 
			String replaceEndStr = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>"; 
			
			// URL-decoding reverses the encoding applied to the inner payload, giving plain XML
			// that contains the TransXML element.
			String decodeBack = URLDecoder.decode(output.replace(replaceStr, "").replace(replaceEndStr, ""),"utf-8");

			XMLParser parser = new XMLParser();

			// If parsing yields null, the next line throws a NullPointerException, which is
			// reported below with code -2.
			Document doc = parser.getDomElement(decodeBack); 
			NodeList nl = doc.getElementsByTagName("TransXML");
			ArrayList<Object> obj = new ArrayList<Object>();
			for (int i = 0; i < nl.getLength(); i++) {
				
				Element e = (Element) nl.item(i);
				
            	// A missing or empty T3900 becomes "96", so the checks below see a failure code
            	// instead of null.
            	responseCode = parser.getValue(e, "T3900");
    			if(responseCode == null || responseCode.equals(""))
    				responseCode = "96";
    			String failed = parser.getValue(e, "T3920");
    			if(failed != null && !failed.equals(""))
    				errorMsg = failed;
				
            	// Only an element with code "00" adds entries to obj or rebuilds the wallet list.
            	if (responseCode.equals("00")) {
            		
            		// The node count comes from the whole document, while each value is read from
            		// element e with j passed to getChildValue as the entry index.
            		NodeList nl_5532 = doc.getElementsByTagName("T5532");
	        		if(nl_5532.getLength() > 0){
	        			
	        			for (int j = 0; j < nl_5532.getLength(); j++) {
	        				
		        			// Each entry gets its own map, a one-element list and a wrapper, so
		        			// obj holds one wrapper per T5532 node with tag "T5532" and info set
		        			// to that list.
		        			Map<String, String> _map = new HashMap<String, String>();
		        			ArrayList<Map<String, String>> list = new ArrayList<Map<String,String>>();
		        			Map<String, Object> list_map_tag = new HashMap<String, Object>();
		        			
	        				String T553201 = parser.getChildValue(e, "T553201", j);
	        				_map.put("T553201", T553201);
	
	        				String tempT553202 = parser.getChildValue(e, "T553202", j);
	        				// Numeric fields that are present go through formatTheNumber, and null
	        				// or empty ones become "0"; for example, an entry without T553202
	        				// stores "0" under that key.
	        				String s_tempT553202 = ((tempT553202 != null && !tempT553202.equals("")) ? StringParser.formatTheNumber(tempT553202) : "0");
	        				_map.put("T553202", s_tempT553202);
	
	        				String tempT553203 = parser.getChildValue(e, "T553203", j);
	        				String s_tempT553203 = ((tempT553203 != null && !tempT553203.equals("")) ? StringParser.formatTheNumber(tempT553203) : "0");
	        				_map.put("T553203", s_tempT553203);
	
	        				String tempT553204 = parser.getChildValue(e, "T553204", j);
	        				String s_tempT553204 = ((tempT553204 != null && !tempT553204.equals("")) ? StringParser.formatTheNumber(tempT553204) : "0");
	        				_map.put("T553204", s_tempT553204);
	        				
	        				String T553205 = parser.getChildValue(e, "T553205", j);
	        				String T553206 = parser.getChildValue(e, "T553206", j);
	        				String T553207 = parser.getChildValue(e, "T553207", j);
	        				
	        				// Text fields are normalized with checkStringNotNull instead of
	        				// numeric formatting.
	        				String checkT553205 = StringCheck.checkStringNotNull(T553205);
	        				String checkT553206 = StringCheck.checkStringNotNull(T553206);
	        				String checkT553207 = StringCheck.checkStringNotNull(T553207);
	        				
	        				_map.put("T553205", checkT553205);
	        				_map.put("T553206", checkT553206);
	        				_map.put("T553207", checkT553207);
	        				
	        				String tempT553208 = parser.getChildValue(e, "T553208", j);
	        				String s_tempT553208 = ((tempT553208 != null && !tempT553208.equals("")) ? StringParser.formatTheNumber(tempT553208) : "0");
	        				_map.put("T553208", s_tempT553208);
	        				
	        				String T553209 = parser.getChildValue(e, "T553209", j);
	        				String T553210 = parser.getChildValue(e, "T553210", j);
	        				
	        				String checkT553209 = StringCheck.checkStringNotNull(T553209);
	        				String checkT553210 = StringCheck.checkStringNotNull(T553210);
	        				
	        				_map.put("T553209", checkT553209);
	        				_map.put("T553210", checkT553210);

	        				list.add(_map);
	        				list_map_tag.put("tag", "T5532");
	        				list_map_tag.put("info", list);
	        				
	        				// Wrappers are appended in node order, after any earlier T5532
	        				// wrappers.
	        				obj.add(list_map_tag);
	        			}
	        		}
	        		
	        		// T5567 entries follow the same per-entry wrapper pattern, with numeric and
	        		// text fields handled as for T5532.
	        		NodeList nl_5567 = doc.getElementsByTagName("T5567");
	        		if(nl_5567.getLength() > 0){
	        			
	        			for (int j = 0; j < nl_5567.getLength(); j++) {
	        				
		        			Map<String, String> _map = new HashMap<String, String>();
		        			ArrayList<Map<String, String>> list = new ArrayList<Map<String,String>>();
		        			Map<String, Object> list_map_tag = new HashMap<String, Object>();
		        			
	        				String tempT556701 = parser.getChildValue(e, "T556701", j);
	        				String s_tempT556701 = ((tempT556701 != null && !tempT556701.equals("")) ? StringParser.formatTheNumber(tempT556701) : "0");
	        				_map.put("T556701", s_tempT556701);
	
	        				String T556702 = parser.getChildValue(e, "T556702", j);
	        				String T556703 = parser.getChildValue(e, "T556703", j);
	        				String T556704 = parser.getChildValue(e, "T556704", j);
	        				
	        				String T556705 = parser.getChildValue(e, "T556705", j);
	        				String T556706 = parser.getChildValue(e, "T556706", j);
	        				
	        				
	        				String checkT556702 = StringCheck.checkStringNotNull(T556702);
	        				String checkT556703 = StringCheck.checkStringNotNull(T556703);
	        				String checkT556704 = StringCheck.checkStringNotNull(T556704);
	        				
	        				String checkT556705 = StringCheck.checkStringNotNull(T556705);
	        				String checkT556706 = StringCheck.checkStringNotNull(T556706);
	        				
	        				_map.put("T556702", checkT556702);
	        				_map.put("T556703", checkT556703);
	        				_map.put("T556704", checkT556704);
	        				
	        				_map.put("T556705", checkT556705);
	        				_map.put("T556706", checkT556706);
	        				
	        				
	        				String tempT556707 = parser.getChildValue(e, "T556707", j);
	        				String s_tempT556707 = ((tempT556707 != null && !tempT556707.equals("")) ? StringParser.formatTheNumber(tempT556707) : "0");
	        				_map.put("T556707", s_tempT556707);
	        				
	        				String tempT556708 = parser.getChildValue(e, "T556708", j);
	        				String s_tempT556708 = ((tempT556708 != null && !tempT556708.equals("")) ? StringParser.formatTheNumber(tempT556708) : "0");
	        				_map.put("T556708", s_tempT556708);
	        				
	        				String tempT556709 = parser.getChildValue(e, "T556709", j);
	        				String s_tempT556709 = ((tempT556709 != null && !tempT556709.equals("")) ? StringParser.formatTheNumber(tempT556709) : "0");
	        				_map.put("T556709", s_tempT556709);
	        				
	        				String T556710 = parser.getChildValue(e, "T556710", j);
	        				String checkT556710 = StringCheck.checkStringNotNull(T556710);
	        				_map.put("T556710", checkT556710);
	        				
	        				list.add(_map);
	        				
	        				list_map_tag.put("tag", "T5567");
	        				// The "date" key holds T556702 exactly as read, without
	        				// checkStringNotNull, so it can be null even though the copy in info
	        				// is normalized.
	        				list_map_tag.put("date", parser.getChildValue(e, "T556702", j));
	        				list_map_tag.put("info", list);
	        				
	        				obj.add(list_map_tag);
	        			}
	        		}
	        		
	        		// The shared list is replaced before the loop, so a "00" reply with no T5533
	        		// nodes leaves it empty, while a non-"00" reply leaves the previous list
	        		// untouched.
	        		GlobalData.walletDetailItemList = new ArrayList<WalletDetailItem>();
	        		
	        		NodeList nl_5533 = doc.getElementsByTagName("T5533");
	        		if(nl_5533.getLength() > 0){
	        			
	        			for (int j = 0; j < nl_5533.getLength(); j++){
	        				
	        				WalletDetailItem walletDetailItem = new WalletDetailItem();
		        			
	        				String T553301 = parser.getChildValue(e, "T553301", j);
		        			String T553302 = parser.getChildValue(e, "T553302", j);
		        			String T553303 = parser.getChildValue(e, "T553303", j);
		        			String T553309 = parser.getChildValue(e, "T553309", j);
		        			
		        			String checkT553301 = StringCheck.checkStringNotNull(T553301);
		        			String checkT553302 = StringCheck.checkStringNotNull(T553302);
		        			String checkT553303 = StringCheck.checkStringNotNull(T553303);
		        			String checkT553309 = StringCheck.checkStringNotNull(T553309);
		        			
		        			String tempT553306 = parser.getChildValue(e, "T553306", j);
		        			// T553306 is the only numeric field here, so it gets formatTheNumber
		        			// with the "0" default; the other fields go through
		        			// checkStringNotNull.
		        			String s_tempT553306 = ((tempT553306 != null && !tempT553306.equals("")) ? StringParser.formatTheNumber(tempT553306) : "0");
		        			
		        			walletDetailItem.setT553301(checkT553301);
		        			walletDetailItem.setT553302(checkT553302);
		        			walletDetailItem.setT553303(checkT553303);
		        			walletDetailItem.setT553306(s_tempT553306);
		        			walletDetailItem.setT553309(checkT553309);
		        			// Items are added to the static list in node order; this list is not
		        			// part of the returned obj.
		        			GlobalData.walletDetailItemList.add(walletDetailItem);
	        			}
	        		}
        		}
            }
			
			// Tests the last element's code. If no TransXML element exists, responseCode is still
			// null, so equals throws a NullPointerException, which is reported as -2.
			if(!responseCode.equals("00")){
				
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a context nothing is broadcast, and null is returned instead of obj.
				if(context == null){
					return null;
				}
				context.sendBroadcast(intent);
			}
			
			return obj;
			
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		}  catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		}
	}


	/**
	 * params is ignored; all inputs come from the constructor fields.
	 */
	@Override
	public ArrayList<Object> doInBackground(String... params) {
		return checkShoppingPointConnect(context, 
				cardNumber, 
				loginPassword,
				requestDate);
	}

}
