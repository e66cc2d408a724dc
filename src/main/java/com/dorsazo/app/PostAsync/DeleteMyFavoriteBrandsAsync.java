/*
 * Sends a request to delete favorite brands to a SOAP service and reports the outcome as a
 * broadcast, not as an AsyncTask result. doInBackground passes the constructor's fields to
 * deleteMyFavoriteBrandsConnect. That method builds a header of tagged fields, appends the brands
 * markup, URL-encodes the Trans block into the SOAP body and posts it. It then strips the response
 * envelope, decodes the payload and parses it. Code "00" is broadcast as
 * GET_DELETE_MY_FAVORITE_RETURN_BS; any other code, and every caught exception, is broadcast as
 * API_RESPONSE_CODE_FAILED with a code and a message.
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeleteMyFavoriteBrandsAsync extends AsyncTask<String, Void, Void> {
	private Context mContext;
	/**
	 * Only errorMsg gets the empty-string initializer; responseCode starts as null and is set only
	 * when the response holds a TransXML element.
	 */
	private String cardNumber, loginID, loginPassword, brands, responseCode, errorMsg = "";

	
	public DeleteMyFavoriteBrandsAsync(Context mContext, String cardNumber, String loginID, String loginPassword, String brands) {
		this.mContext = mContext;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.brands = brands;
	}

	/**
	 * Runs off the main thread and returns null, so callers learn the outcome only by registering
	 * for the broadcast actions below.
	 */
	@Override
	public Void doInBackground(String... params) {
		deleteMyFavoriteBrandsConnect(mContext, cardNumber, loginID, loginPassword, brands);
		return null;
	}
	
	private void deleteMyFavoriteBrandsConnect(Context mContext, String cardNumber, String loginID, String loginPassword, String brands){
		try {
			String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);
            
        	/* 電文頭 */
			String posTransTypeAddmemberXML = "";
			// Header fields are appended in a fixed sequence; only the card number, the login
			// pair, the stored registration id, the clock values and the device id vary between
			// calls.
			posTransTypeAddmemberXML += ConnectData.xmlTag("0100", "0300");
			posTransTypeAddmemberXML += ConnectData.xmlTag("0200", cardNumber);
			posTransTypeAddmemberXML += ConnectData.xmlTag("0230", "K");
			posTransTypeAddmemberXML += ConnectData.xmlTag("0231", loginID);
			posTransTypeAddmemberXML += ConnectData.xmlTag("0232", loginPassword);
			posTransTypeAddmemberXML += ConnectData.xmlTag("0279", gcmRegisterid);
			posTransTypeAddmemberXML += ConnectData.xmlTag("0300", "390001");
			posTransTypeAddmemberXML += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			posTransTypeAddmemberXML += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			posTransTypeAddmemberXML += ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
			posTransTypeAddmemberXML += ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID");
			posTransTypeAddmemberXML += ConnectData.xmlTag("5509", "A");
			
			/* 內容 */
			posTransTypeAddmemberXML += brands;
			
			/* 串接 */
			String sendXml = "";
			sendXml += "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>";
			// Form URL encoding turns markup into plain text (for example "<" becomes "%3C" and a
			// space becomes "+"), so the Trans block travels inside receiveData without being
			// parsed as part of the envelope.
			sendXml += URLEncoder.encode("<Trans>" + posTransTypeAddmemberXML + "</Trans>", "utf-8");
			sendXml += "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
		

            String getFavoriteStoreResult = HttpConnectUtils.HttpConnectAddSoap(sendXml);
            // String.replace removes the envelope only when it matches this exact text, attribute
            // order included; otherwise the wrapper remains in the string that is decoded and
            // parsed.
            getFavoriteStoreResult = getFavoriteStoreResult.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            getFavoriteStoreResult = URLDecoder.decode(getFavoriteStoreResult, "utf-8");
            
            XMLParser parser = new XMLParser();
            Document xmlDoc = parser.getDomElement(getFavoriteStoreResult);
            NodeList transListNodes = xmlDoc.getElementsByTagName("TransXML");
            
			// With several TransXML elements, responseCode comes from the last one, and errorMsg
			// keeps the last non-empty T3920 value; for example T3900 "00" followed by a blank one
			// ends as "96".
			for (int I_Node = 0; I_Node < transListNodes.getLength(); I_Node++) {
				Element e = (Element)transListNodes.item(I_Node);
				
				responseCode = parser.getValue(e, "T3900");
				// A missing or blank T3900 becomes "96", which sends the result down the failure
				// branch.
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}
		        				
				String tempErrorMsg = parser.getValue(e, "T3920");
				if (tempErrorMsg != null && !tempErrorMsg.equals("")) {
					errorMsg = tempErrorMsg;
				}
		    }
			
			// If no TransXML element arrived, responseCode is still null, so equals throws a
			// NullPointerException and the handler below broadcasts "-2".
			Intent intent = new Intent();
			if (responseCode.equals("00")) {
				intent.setAction("GET_DELETE_MY_FAVORITE_RETURN_BS");
				intent.putExtra("GetDeleteMyFavoriteStatus", responseCode);
			} else {
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
			}
			
			// A null context drops the result silently, after the request has already been sent.
			if (mContext == null)
         		return;
			mContext.sendBroadcast(intent);
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			
			// Each failure handler builds the same intent with its own negative code, and the
			// fixed message ends with that code in parentheses.
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
         	intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
     		intent.setAction("API_RESPONSE_CODE_FAILED");
         	
         	if (mContext == null)
         		return;
			mContext.sendBroadcast(intent);
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
         	intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
     		intent.setAction("API_RESPONSE_CODE_FAILED");
         	
         	if (mContext == null)
         		return;
			mContext.sendBroadcast(intent);
		}
		catch(NullPointerException e) {
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
         	intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
     		intent.setAction("API_RESPONSE_CODE_FAILED");
         	
         	if (mContext == null)
         		return;
			mContext.sendBroadcast(intent);
		}
		catch(IOException e) {
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
         	intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
     		intent.setAction("API_RESPONSE_CODE_FAILED");
         	
         	if (mContext == null)
         		return;
			mContext.sendBroadcast(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
         	intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
     		intent.setAction("API_RESPONSE_CODE_FAILED");
         	
         	if (mContext == null)
         		return;
			mContext.sendBroadcast(intent);
		}
	}
}
