/*
 * Runs one background request that fetches the goods list for a card. doInBackground hands the
 * constructor's card number and password to getECGoodsDataConnect, which wraps a tagged <Trans>
 * message in a SOAP envelope and posts it through HttpConnectUtils. It then unwraps and parses the
 * reply and returns ECGoodsDataItem objects. Every TransXML element's T1465 value is written to
 * shared preferences, and the last element's T3900 and T3920 become errorCode and errorMsg.
 * Failures are reported as an API_RESPONSE_CODE_FAILED broadcast carrying ApiResponseCode and
 * ApiResponseErrorMsg extras rather than by exception, and the caller gets either null or the list
 * the loop built.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.ECGoodsDataItem;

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
 * The result type is a raw ArrayList, but every element added to it is an ECGoodsDataItem, so
 * receivers must cast.
 */
public class GetECGoodsDataAsync extends AsyncTask<String, Void, ArrayList>{
	private Context mContext;
	private String cardNumber;
	private String logonPassword;
	
	/**
	 * errorMsg starts empty and is replaced only by a non-empty T3920.
	 */
	private String errorMsg = "";
	/**
	 * errorCode stays null until a TransXML element is read, which the check after the loop relies
	 * on.
	 */
	private String errorCode;
	
	/**
	 * The password is kept as given and sent in tag 0232 of the request.
	 */
	public GetECGoodsDataAsync(Context context, String cardNumber, String logonPassword) {
		mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
	}
	
	/**
	 * The params are ignored because the inputs come from the constructor; any failure yields
	 * null.
	 */
	@Override
	public ArrayList doInBackground(String... params) {
		
		ArrayList arrayList = getECGoodsDataConnect(mContext, this.cardNumber, this.logonPassword);
		
		return arrayList;
	}
	
	
	// Queries the EC goods list for the given card and stores the goods expiry time
	private ArrayList getECGoodsDataConnect(Context context, String cardNumber, String logonPassword){
		
		try {
			String xmlBody = "";
			String xmlEnd = "";
			
			// Each xmlTag call appends one tagged field in this order, and the joined fields are
			// wrapped in <Trans>...</Trans> below.
			xmlBody = ConnectData.xmlTag("0100", "0100");
			xmlBody += ConnectData.xmlTag("0200", cardNumber);
			xmlBody += ConnectData.xmlTag("0232", logonPassword);
			xmlBody += ConnectData.xmlTag("0300", "260000");
			xmlBody += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			xmlBody += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			xmlBody += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			xmlBody += ConnectData.xmlTag("4200", "90291319");
			xmlBody += ConnectData.xmlTag("5509", "A");
			
			
			String xmlHeader = "<Trans>";
			xmlEnd = "</Trans>";
			xmlBody = (xmlHeader + xmlBody + xmlEnd);
			
			String soapXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>";
		    
		    // The inner message is URL-encoded so its angle brackets travel as text inside
		    // receiveData instead of being parsed as part of the envelope; the reply is decoded
		    // the same way below.
		    soapXML += URLEncoder.encode(xmlBody, "utf-8");
		    
		    soapXML += "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
		    
			
		    String responseString = HttpConnectUtils.HttpConnectAddSoap(soapXML);
			
			// The envelope is removed by exact string match, so a reply whose prolog or attribute
			// order differs keeps its envelope when it reaches the decoder and parser.
			responseString = responseString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			responseString = responseString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			
			// URLDecoder also turns each '+' into a space.
			responseString = URLDecoder.decode(responseString, "utf-8");
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(responseString);
			NodeList nl = null;
			nl = doc.getElementsByTagName("TransXML");
			ArrayList<ECGoodsDataItem> goodsList = new ArrayList<ECGoodsDataItem>();
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				
				String T3900 = parser.getValue(e, "T3900");
				// errorCode is overwritten for each TransXML element, so with several elements the
				// last one's T3900 decides the outcome below.
				errorCode = T3900;
				
				String T3920 = parser.getValue(e, "T3920");
				if(T3920 != null && !T3920.equals("")){
					errorMsg = T3920;
				}
				
				String T1465 = parser.getValue(e, "T1465");

				// The expiry value is stored for every element before the code is checked, so a
				// failing reply still overwrites the saved value.
				SharePreferencesUtility.setGoodsECExpDateTime(context, SharedFunctions.mGoodsECExpDateTime, T1465);
				
				
				// A null errorCode here throws NullPointerException, which ends in the -2 catch
				// branch and a null result.
				if(errorCode.equals("00")){
					NodeList nl1 = null;
					// The count comes from the T5571 nodes in this element, and the fields are
					// read from this element by index a.
					nl1 = e.getElementsByTagName("T5571");
					if(nl1.getLength() > 0){
						for (int a = 0; a < nl1.getLength(); a++) {
							ECGoodsDataItem pItem = new ECGoodsDataItem();
							String T557103 = parser.getChildValue(e, "T557103", a);
							// Only non-empty T557103 values go through formatTheNumber; null or
							// empty values are stored as they are.
							if(T557103 != null && !T557103.equals("")){
								T557103 = StringParser.formatTheNumber(T557103);
							}
							String T557107 = parser.getChildValue(e, "T557107", a);
							String T557133 = parser.getChildValue(e, "T557133", a);
							String T557134 = parser.getChildValue(e, "T557134", a);
							String T557135 = parser.getChildValue(e, "T557135", a);
							String T557136 = parser.getChildValue(e, "T557136", a);
							
							pItem.setT557103(T557103);
							pItem.setT557107(T557107);
							pItem.setT557133(T557133);
							pItem.setT557134(T557134);
							pItem.setT557135(T557135);
							pItem.setT557136(T557136);
							
							goodsList.add(pItem);
						}
					}
				}
			}
			
			// This branch is reached when no TransXML element was found, because a null code from
			// an element already throws at the equals check in the loop; the code is then reported
			// as "96".
			if(errorCode == null || errorCode.equals("")){
				errorCode = "96";
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				intent.putExtra("ApiResponseCode", errorCode);
				// With a null context no broadcast can be sent, so null is returned; with a
				// context the method falls through and still returns goodsList.
				if(context != null){
					context.sendBroadcast(intent);
				}else{
					return null;
				}
			}else if(!errorCode.equals("00")){
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				intent.putExtra("ApiResponseCode", errorCode);
				if(context != null){
					context.sendBroadcast(intent);
				}else{
					return null;
				}
			}
			
			return goodsList;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			String responseCode = "-10";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			// In every catch branch the broadcast is followed by falling through to the final
			// return null, so the caller gets null whether or not a context is set.
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			String responseCode = "-11";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			String responseCode = "-4";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			String responseCode = "-2";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String responseCode = "-1";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		}
		return null;
	}
	
	

}
