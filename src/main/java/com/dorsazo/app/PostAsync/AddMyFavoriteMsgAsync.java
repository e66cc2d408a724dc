/*
 * Sends a card member's login details, a fixed set of request tags and a caller-supplied message
 * fragment to a SOAP web service, then broadcasts the result. doInBackground passes the
 * constructor's values to addMyFavoriteMsgConnect, which builds the tagged XML, URL-encodes it
 * into a SOAP envelope, posts it, strips and decodes the reply and reads T3900 and T3920. A code
 * of "00" sends GET_ADD_MY_FAVORITE_RETURN_BS; any other code or caught exception sends
 * API_RESPONSE_CODE_FAILED with a code and message.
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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AddMyFavoriteMsgAsync extends AsyncTask<String, Void, Void> {
	private Context mContext;
	private String cardNumber, loginID, loginPassword, msg;
	/**
	 * errorMsg defaults to "" so the failure intent gets a non-null message when no non-empty
	 * T3920 arrives; responseCode is null until a TransXML element is read.
	 */
	private String responseCode, errorMsg = "";
	
	public AddMyFavoriteMsgAsync (Context context, String cardNumber, String loginID, String loginPassword, String msg) {
		mContext = context;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.msg = msg;
	}

	/**
	 * The parameters shadow the fields and receive the same values from doInBackground; each
	 * outcome, including each caught Exception, builds one intent that is sent unless the context
	 * is null.
	 */
	private void addMyFavoriteMsgConnect(Context mContext, String cardNumber, String loginID, String loginPassword, String msg) {
		try {
			// Retrieve stored GCM registered id;
			String storedGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);
			
			// The tag/value pairs are joined in this fixed order with the GCM id and UDID read on
			// each call; msg is appended unchanged, so it must already be tag markup, and it sits
			// inside Trans and is encoded together with the rest.
			String msgData = ConnectData.xmlTag("0100", "0300") +
					ConnectData.xmlTag("0200", cardNumber) +
					ConnectData.xmlTag("0230", "L") +
					ConnectData.xmlTag("0231", loginID) + 
					ConnectData.xmlTag("0232", loginPassword) + 
					ConnectData.xmlTag("0279", storedGcmRegisterid) +
					ConnectData.xmlTag("0300", "390001") + 
					ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +				// Current time
					ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +				// Current date 
					ConnectData.xmlTag("4100", ConnectData.getUDID(mContext)) + 					// Device UDID
					ConnectData.xmlTag("4200", "90291319") +
					ConnectData.xmlTag("5509", "A");
			// Append extra msg
			msgData += msg;
			
			// <Trans><T0100>0300</T0100>.................</Trans>
			String data = "<Trans>" + msgData + "</Trans>";
	
			// URL-encoding the payload keeps its inner XML from being parsed as envelope markup,
			// for example "<Trans>" travels as "%3CTrans%3E".
			String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
								 "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
								 "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
								 "<soap:Body>" +
							 		"<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
							 			"<receiveData>" + URLEncoder.encode(data, "utf-8") + "</receiveData>" +
							 		"</ChiefPosService>" +
							 	 "</soap:Body>" + 
							"</soap:Envelope>";
			
			// Send the SOAP request to the web service
			String result = HttpConnectUtils.HttpConnectAddSoap(body);
			
			// Remove xml prefix and post fix
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
								 "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
								 "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
								 "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + 
								 "<soap:Body>" + 
								 	"<ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\">" +
								 		"<ChiefPosServiceResult>" , "");
			
			// Both replace calls remove only exact text, so the server's envelope must match these
			// strings exactly; the remainder is the encoded payload.
			result = result.replace("</ChiefPosServiceResult>" + 
										"</ChiefPosServiceResponse>" + 
									"</soap:Body>" +
								"</soap:Envelope>", "");
			
			// Decoding happens only after stripping, so the envelope text itself is never decoded.
			result = URLDecoder.decode(result, "utf-8");
			
			// Parse response xml file
			XMLParser parser = new XMLParser();
			org.w3c.dom.Document doc = parser.getDomElement(result); 
			
			// With several TransXML elements, responseCode comes from the last one, and errorMsg
			// keeps the last non-empty T3920.
			NodeList nl = doc.getElementsByTagName("TransXML");
							
			// looping through all item nodes <TransXML> 
			for (int i = 0; i < nl.getLength(); i++) {
				Element ele = (Element) nl.item(i);
								
				String tempRtnCode = parser.getValue(ele, "T3900");
				this.responseCode = tempRtnCode;
				
				// A missing or empty T3900 falls back to "96".
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
				
				// Get error message as well
				String tmpErrorMsg = parser.getValue(ele, "T3920");
				if (null != tmpErrorMsg && !tmpErrorMsg.equals("")) {
					this.errorMsg = tmpErrorMsg;
				}
			}
			
			Intent intent = new Intent();
			// With no TransXML element in the reply, responseCode is still null here, and the
			// resulting NullPointerException is reported as "-2" by its catch. On success this
			// uses the same action and extra key as the event request, so a receiver cannot tell
			// the two requests apart by action alone.
			if (responseCode.equals("00")) {
				intent.setAction("GET_ADD_MY_FAVORITE_RETURN_BS");
				intent.putExtra("GetAddMyFavoriteStatus", responseCode);
			} else {
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
			}
			
			// The broadcast goes out from the background thread, and with a null context nothing
			// is sent.
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch (NullPointerException e ) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		} catch(Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。" + "(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			
			if (mContext == null) return;
			mContext.sendBroadcast(intent);
		}
	}

	// Run the web service communication in the background
	@Override
	public Void doInBackground(String... params) {
		// The execute varargs are not read; the outcome is delivered only by broadcast, so null is
		// returned.
		addMyFavoriteMsgConnect(this.mContext, this.cardNumber, this.loginID, this.loginPassword, this.msg);				
		return null;
	}

}
