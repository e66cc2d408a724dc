/*
 * Adds favourite brands for a logged-in member as an AsyncTask whose work all happens in
 * doInBackground. It builds a tagged XML transaction with the card number, login credentials and
 * fixed fields, appends the caller's brands string as given, and sends it URL-encoded inside a
 * SOAP envelope. The reply is unwrapped, decoded and scanned for TransXML elements, and the result
 * is broadcast from the worker thread. On 00 it sends GET_ADD_MY_FAVORITE_RETURN_BS; on any other
 * code, or when an exception occurs, it sends API_RESPONSE_CODE_FAILED. There is no onPostExecute,
 * so these fields only pass the constructor's values into the connection method.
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

/**
 * 新增收藏品牌
 */
public class AddMyFavoriteBrandsAsync extends AsyncTask<String, Void, Void>{
	private Context mContext;
	private String responseCode;
	private String errorMsg = "";
	
	/**
	 * These constructor values are passed unchanged to the connection method.
	 */
	private String cardNumber;
	private String loginID;
	private String loginPassword;
	private String brands;
	
	public AddMyFavoriteBrandsAsync(Context mContext, String cardNumber, String loginID, String loginPassword, String brands){
		this.mContext = mContext;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.brands = brands;
	}

	/**
	 * http connect 新增收藏品牌
	 */
	private void addMyFavoriteBrandsConnect(Context context, String request_cardNumber, String request_loginID, String request_loginPassword, String request_brands){
		try{
			String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			
			String sendContent = "";
			
			sendContent += ConnectData.xmlTag("0100", "0300");
			sendContent += ConnectData.xmlTag("0200", request_cardNumber);
			// The fixed value here is L at 0230, where the member card request sends B.
			sendContent += ConnectData.xmlTag("0230", "L");
			sendContent += ConnectData.xmlTag("0231", request_loginID);
			sendContent += ConnectData.xmlTag("0232", request_loginPassword);
			sendContent += ConnectData.xmlTag("0279", gcmRegisterid);
			sendContent += ConnectData.xmlTag("0300", "390001");
			sendContent += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			sendContent += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			sendContent += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			sendContent += ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID");
			sendContent += ConnectData.xmlTag("5509", "A");
			
			// The brands string goes verbatim inside Trans after the fixed tags, so it must
			// already be well-formed tag text for the request to be valid XML; it is URL-encoded
			// along with the rest.
			sendContent += request_brands;
			
			sendContent = "<Trans>" + sendContent + "</Trans>";
			sendContent = URLEncoder.encode(sendContent, "utf-8");
			
			String response = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
																  "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
																  "<soap:Body>" +
																  "<ChiefPosService xmlns=\"http://pos-service.example/\">" +
																  "<receiveData>" + sendContent + "</receiveData>" +
																  "</ChiefPosService>" +
																  "</soap:Body>" +
																  "</soap:Envelope>");
			
			response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			response = URLDecoder.decode(response, "utf-8");
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(response);
			
			// If the reply has no TransXML element, responseCode stays null, the equals check
			// below throws NullPointerException, and the catch reports code -2.
			NodeList nl = doc.getElementsByTagName("TransXML");
			
			for(int index = 0 ; index < nl.getLength() ; index ++){
				Element e = (Element) nl.item(index);
				
				// Each element overwrites responseCode, so the last TransXML decides the result; a
				// missing or empty value becomes 96.
				responseCode = parser.getValue(e, "T3900");
				
				if(responseCode == null || responseCode.equals(""))
					responseCode = "96";
				
				// errorMsg keeps the last non-empty T3920 value seen, even from an element whose
				// code was 00.
				String responseError = parser.getValue(e, "T3920");
				
				// 錯誤時的訊息
				if(responseError != null && !responseError.equals(""))
					errorMsg = responseError;
				
			}
			
			// The broadcast goes out here on the worker thread, because this task has no
			// onPostExecute.
			Intent intent = new Intent();
			
			// Success sends its code under GetAddMyFavoriteStatus; failure uses the shared failure
			// action with the code and message, the same extras the catch blocks send.
			if(responseCode.equals("00")){
				intent.setAction("GET_ADD_MY_FAVORITE_RETURN_BS");
				intent.putExtra("GetAddMyFavoriteStatus", responseCode);
			} else{
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
			}
			if(context == null)
				return;
			context.sendBroadcast(intent);
		} catch(ClientProtocolException e){
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
				return;
			context.sendBroadcast(intent);
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
				return;
			context.sendBroadcast(intent);
		} catch(NullPointerException e){
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
				return;
			context.sendBroadcast(intent);
		} catch(IOException e){
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
				return;
			context.sendBroadcast(intent);
		} catch(Exception e){
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
				return;
			context.sendBroadcast(intent);
		}
	}

	@Override
	public Void doInBackground(String... params){
		// Any arguments given to execute are ignored, and the constructor's values are used
		// instead.
		addMyFavoriteBrandsConnect(mContext, cardNumber, loginID, loginPassword, brands);
		return null;
	}
}
