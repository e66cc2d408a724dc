/*
 * Fetches one month of e-wallet history records from a SOAP service on a background thread and
 * turns them into RedeemUsageHistoryItem objects. The constructor stores the context, key, login
 * and month prefix in fields, and doInBackground hands them to checkEWalletObtainHistoryConnect.
 * That method builds tagged request XML, URL-encodes it inside a SOAP envelope, posts it, strips
 * the response envelope, then decodes and parses the reply. A response code other than "00", or
 * any caught exception, is reported by broadcasting an API_RESPONSE_CODE_FAILED intent carrying a
 * code and a message.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.RedeemUsageHistoryItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EWalletObtainHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem>> {

	/**
	 * year_month is kept verbatim as mMonthPrefix, and later "01" and "31" are appended to it to
	 * build the range tags 1301 and 1302.
	 */
	public EWalletObtainHistoryAsync(Context context, String mIDKey, String loginID, String year_month) {
	mContext = context;
	mIDKey_f0200 = mIDKey;
	mLoginID_f0232 = loginID;
	mMonthPrefix = year_month;
	}
	
	public Context mContext;
	public String mIDKey_f0200;
	public String mLoginID_f0232;
	public String mMonthPrefix;
	/**
	 * Set from T3900 of each TransXML element during the call, so afterwards it holds the last
	 * element's code, with "96" substituted when that value is null or empty; it stays null if the
	 * response has no TransXML element.
	 */
	public String apiResponseCode;
	/**
	 * Starts empty and is overwritten only by a non-empty T3920, so the broadcast message is the
	 * last non-empty one seen, or empty.
	 */
	public String apiResponseErrorMsg = "";
	
	/**
	 * The params array is ignored; every input comes from the fields set in the constructor.
	 * Running here keeps the network call and parsing off the main thread.
	 */
	@Override
	public ArrayList<RedeemUsageHistoryItem> doInBackground(String... params) {
		return checkEWalletObtainHistoryConnect(mContext, mIDKey_f0200, mLoginID_f0232, mMonthPrefix);
	}

	/**
	 * Returns null after any exception, or on a failed response when context is null. Otherwise it
	 * returns the list, which can be empty when the code is "00" but there are no T5567 rows, or
	 * when the code is not "00".
	 */
	private ArrayList<RedeemUsageHistoryItem> checkEWalletObtainHistoryConnect(
			Context context, String mIDKey_f0200, String mLoginID_f0232,
			String mMonthPrefix) {
		// Stays null until the response has been parsed; every exception path returns null
		// directly rather than this variable.
		ArrayList<RedeemUsageHistoryItem> usageHistoryList = null;
		try {		
			// Each xmlTag call yields one tagged field, and the fields are joined in this fixed
			// order into the Trans body, so a new field needs both a tag line here and a place in
			// the concatenation.
			String a1 = ConnectData.xmlTag("0100", "0100");
			String a2 = ConnectData.xmlTag("0200", mIDKey_f0200);
			String a3 = ConnectData.xmlTag("0232", mLoginID_f0232);
			String a4 = ConnectData.xmlTag("0300", "217601");
			String a5 = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			String a6 = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			// For a prefix of the form YYYYMM the range becomes YYYYMM01 to YYYYMM31; the same
			// "31" suffix is appended whatever the month.
			String a7 = ConnectData.xmlTag("1301", mMonthPrefix + "01");
			String a8 = ConnectData.xmlTag("1302", mMonthPrefix + "31");
			String a9 = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			String a10 = ConnectData.xmlTag("4200", "90291319");
			String a11 = ConnectData.xmlTag("5509", "A");
			final String reqXML = a1 + a2 + a3 + a4 + a5 + 
							a6 + a7 + a8 + a9 + a10 + a11;
			// The Trans XML is URL-encoded so its angle brackets travel as text inside receiveData
			// instead of as nested SOAP elements; the reply payload is decoded the same way below.
			String reqStr = URLEncoder.encode("<Trans>" + reqXML + "</Trans>","utf-8");			
			String mXmlRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope " +
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
						"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soap:Body>" +
						"<ChiefPosService xmlns=\"http://service.example/\">" +
							"<receiveData>" + reqStr + "</receiveData>" +
						"</ChiefPosService>" +
					"</soap:Body>" +
					"</soap:Envelope>";			
			String resData = HttpConnectUtils.HttpConnectAddSoap(mXmlRequest);
			// Strip the SOAP envelope so only the encoded result payload remains
			resData = resData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope " +
						"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
						"<soap:Body>" +
							"<ChiefPosServiceResponse xmlns=\"http://service.example/\">" +
								"<ChiefPosServiceResult>", "");
			// Both replacements match exact text, so they only remove the envelope when the server
			// writes it with this attribute order and no whitespace between tags.
			resData = resData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Decoding happens after stripping because the payload inside ChiefPosServiceResult is
			// URL-encoded, mirroring the request.
			resData = URLDecoder.decode(resData, "utf-8");			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(resData);			
			NodeList nl = doc.getElementsByTagName("TransXML");			
			// The list is created before the loop, so a "00" response with no rows still returns
			// an empty list rather than null.
			usageHistoryList = new ArrayList<RedeemUsageHistoryItem>();
			for (int i = 0; i < nl.getLength(); i++) {				
	            Element e = (Element) nl.item(i);
	            apiResponseCode = parser.getValue(e, "T3900");
	            // An absent or empty T3900 becomes "96", which then fails the "00" check and is
	            // broadcast as an error.
	            if(apiResponseCode == null || apiResponseCode.equals("")){
	            	apiResponseCode = "96";
	            } 
	            String mCheckErrorMsg = parser.getValue(e, "T3920");
	            if(mCheckErrorMsg != null && !mCheckErrorMsg.equals("")){
	            	apiResponseErrorMsg = mCheckErrorMsg;
	            }
	            // Rows are read only when this element's code is "00"; other elements contribute
	            // their code and message but no items.
	            if(apiResponseCode.equals("00")){	            	
	            	// T5567 is counted under e, and each row is read from e by index j.
	            	NodeList nl1 = e.getElementsByTagName("T5567");
	            	int nlCount = nl1.getLength();
	            	if(nlCount > 0){	            			            	
	            		for (int j = 0; j < nlCount; j++) {
	            			RedeemUsageHistoryItem usageHistoryItem = new RedeemUsageHistoryItem();	            			
	            			// Each field is looked up by its tag under e together with the same
	            			// index j, so all fields of one item share that index.
	            			String date = parser.getChildValue(e, "T556701", j);
	            			// Only non-empty values go through formatTheNumber; null or empty
	            			// values are stored unchanged, so the item may hold null for these
	            			// fields.
	            			if(date != null && !date.equals("")){
	            				date = StringParser.formatTheNumber(date);
	            			}
            				usageHistoryItem.setT556701(date);
            				usageHistoryItem.setT556702(parser.getChildValue(e,"T556702", j));
            				usageHistoryItem.setT556703(parser.getChildValue(e,"T556703", j));
            				usageHistoryItem.setT556704(parser.getChildValue(e,"T556704", j));
            				usageHistoryItem.setT556705(parser.getChildValue(e,"T556705", j));
            				usageHistoryItem.setT556706(parser.getChildValue(e,"T556706", j));
            				String buyAmount = parser.getChildValue(e,"T556707", j);
            				if(buyAmount != null && !buyAmount.equals("")){
            					buyAmount = StringParser.formatTheNumber(buyAmount);
            				}
            				usageHistoryItem.setT556707(buyAmount);	        								
            				String giveCredit = parser.getChildValue(e,"T556708", j);
            				if(giveCredit != null && !giveCredit.equals("")){
            					giveCredit = StringParser.formatTheNumber(giveCredit);
            				}
            				usageHistoryItem.setT556708(giveCredit);		        				
            				String sendStoreCode = parser.getChildValue(e,"T556709", j);
            				if(sendStoreCode != null && !sendStoreCode.equals("")){
            					sendStoreCode = StringParser.formatTheNumber(sendStoreCode);
            				}
            				usageHistoryItem.setT556709(sendStoreCode);
            				usageHistoryItem.setT556710(parser.getChildValue(e,"T556710", j));
	            			usageHistoryList.add(usageHistoryItem);
						}	            		
	            	}	            	
	            
	            }			               
	        }
			// This uses the code from the last TransXML element processed, so an earlier "00"
			// element followed by a failing one still triggers the broadcast even though rows were
			// already added.
			if(!apiResponseCode.equals("00")){
				Intent intentAPIError = new Intent();
				intentAPIError.setAction("API_RESPONSE_CODE_FAILED");
				intentAPIError.putExtra("ApiResponseCode", apiResponseCode);
				intentAPIError.putExtra("ApiResponseErrorMsg", apiResponseErrorMsg);
				// With no context nothing can be broadcast, so null is returned instead of the
				// list; with a context it broadcasts and falls through to return the list.
				if(context == null){
					return null;
				} else {
					context.sendBroadcast(intentAPIError);
				}
				
			}
		
		} catch(NullPointerException e){
			e.printStackTrace();
			Intent intentAPIError = new Intent();
			intentAPIError.putExtra("ApiResponseCode", "-2");
			intentAPIError.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intentAPIError.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			} else {
				context.sendBroadcast(intentAPIError);
			}			
			return null;
		} catch(ClientProtocolException e){
			e.printStackTrace();
			Intent intentAPIError = new Intent();
			intentAPIError.putExtra("ApiResponseCode", "-10");
			intentAPIError.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intentAPIError.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			} else {
				context.sendBroadcast(intentAPIError);
			}			
			return null;
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			Intent intentAPIError = new Intent();
			intentAPIError.putExtra("ApiResponseCode", "-11");
			intentAPIError.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intentAPIError.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			} else {
				context.sendBroadcast(intentAPIError);
			}			
			return null;
		} catch(IOException e){
			e.printStackTrace();
			Intent intentAPIError = new Intent();
			intentAPIError.putExtra("ApiResponseCode", "-4");
			intentAPIError.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intentAPIError.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			} else {
				context.sendBroadcast(intentAPIError);
			}			
			return null;
		} catch(Exception e){
			e.printStackTrace();
			Intent intentAPIError = new Intent();
			intentAPIError.putExtra("ApiResponseCode", "-1");
			intentAPIError.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intentAPIError.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return null;
			} else {
				context.sendBroadcast(intentAPIError);
			}			
			return null;
		}
		// Reached on success, or after a non-"00" code has been broadcast through a non-null
		// context.
		return usageHistoryList;
	}

}
