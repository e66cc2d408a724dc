/*
 * Sends a member-profile update to the remote SOAP service on a background thread and reports the
 * outcome as an Android broadcast. The constructor stores every value, and doInBackground hands
 * them to modifyMemberInfoN3Connect. That method builds a tagged XML message, URL-encodes it into
 * a SOAP envelope, posts it, strips and decodes the reply, and reads the result code and error
 * text into fields. onPostExecute then runs on the main thread and, only if the exchange
 * completed, broadcasts API_RESPONSE_CODE_SUCCESS or API_RESPONSE_CODE_FAILED. An exception
 * instead broadcasts a failure with a negative code straight from the background thread, so each
 * run yields at most one broadcast.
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

public class ModifyMemberInfoN3Async extends AsyncTask<String,Void,Void>
{
	private Context mContext;
	private String cardNumber;
	private String loginID;
	private String loginPassword;
	private String email;
	private String address;
	private String recommendPhone;
	private String subscription;
	private String zipCode;
	private String newPassword;
	private String birthday;
	private String name;
	private String gender;
	/**
	 * Filled from T3900 of the last TransXML element parsed and null before that; onPostExecute
	 * turns null or empty into "96".
	 */
	private String responseCode;
	/**
	 * Starts empty and is replaced only by a non-empty T3920 value, so a failure reply without
	 * T3920 broadcasts an empty message.
	 */
	private String errorMsg = "";
	/**
	 * Set only once the reply has been parsed without an exception; onPostExecute checks it so
	 * that it does not broadcast after a catch block already has.
	 */
	private boolean connectCompleted = false;
	
	public ModifyMemberInfoN3Async(Context mContext, String cardNumber, String loginID, String loginPassword, String email, String address, String recommendPhone, String subscription, String zipCode, String newPassword, String birthday, String name, String gender)
	{
		this.mContext = mContext;
		this.cardNumber = cardNumber;
		this.loginID = loginID;
		this.loginPassword = loginPassword;
		this.email = email;
		this.address = address;
		this.recommendPhone = recommendPhone;
		this.subscription = subscription;
		this.zipCode = zipCode;
		this.newPassword = newPassword;
		this.birthday = birthday;
		this.name = name;
		this.gender = gender;
	}
	
	private void modifyMemberInfoN3Connect(Context context, String cardNumber, String loginID, String loginPassword, String email, String address, String recommendPhone, String subscription, String zipCode, String newPassword, String birthday, String name, String gender)
	{
		try
		{
			// The stored push registration id is read from shared preferences under the key
			// SharedFunctions.mGcmRegisterid and sent as field 0279.
			String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			
			// Each xmlTag call appends one tagged field. The values for 0100, 0230, 0300, 4200 and
			// 5509 are fixed, while time, date and device id are taken at the moment of sending.
			String msgCode = ConnectData.xmlTag("0100", "0300");
            msgCode += ConnectData.xmlTag("0200", cardNumber);
            msgCode += ConnectData.xmlTag("0204", birthday);
            msgCode += ConnectData.xmlTag("0230", "M");
            msgCode += ConnectData.xmlTag("0231", loginID);
            msgCode += ConnectData.xmlTag("0232", loginPassword);
            msgCode += ConnectData.xmlTag("0233", name);
            msgCode += ConnectData.xmlTag("0234", gender);
            msgCode += ConnectData.xmlTag("0237", email);
            msgCode += ConnectData.xmlTag("0239", address);
            msgCode += ConnectData.xmlTag("0247", zipCode);
            msgCode += ConnectData.xmlTag("0248", newPassword);
            msgCode += ConnectData.xmlTag("0259", subscription); //訂閱
            msgCode += ConnectData.xmlTag("0279", gcmRegisterid); //Gcm Key
            
            msgCode += ConnectData.xmlTag("0300", "390001");
            msgCode += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            msgCode += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            msgCode += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            msgCode += ConnectData.xmlTag("4200", "90291319");
            msgCode += ConnectData.xmlTag("5509", "A");
            
			msgCode = "<Trans>" + msgCode + "</Trans>";
			// URL-encoding lets the whole inner XML travel as text inside receiveData; for example
			// "<Trans>" becomes "%3CTrans%3E", so the envelope is not read as nested markup.
			String encodMsgCode = URLEncoder.encode(msgCode, "utf-8");
			XMLParser xmlParser = new XMLParser();
			String httpRequestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>" + encodMsgCode + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			String httpResponseData = HttpConnectUtils.HttpConnectAddSoap(httpRequestData);
			// The two replace calls strip the envelope only where the reply matches these strings
			// exactly. What remains is the URL-encoded payload, which is decoded and then parsed
			// into a DOM.
			httpResponseData = httpResponseData.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			httpResponseData = httpResponseData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			httpResponseData = URLDecoder.decode(httpResponseData, "utf-8");
			Document doc = xmlParser.getDomElement(httpResponseData);
			NodeList nodeList = doc.getElementsByTagName("TransXML");
	
			// With several TransXML elements the last one's T3900 wins; with none, responseCode
			// stays null and onPostExecute reports "96".
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Element elementData = (Element) nodeList.item(i);
				this.responseCode = xmlParser.getValue(elementData, "T3900");
				String responseErrorCode = xmlParser.getValue(elementData, "T3920");
				if(responseErrorCode != null && !responseErrorCode.equals(""))
					this.errorMsg = responseErrorCode;
			}
			// Reached only when building, sending and parsing all finished without an exception.
			this.connectCompleted = true;
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException and SocketTimeoutException are subclasses of IOException, so
			// their handlers must stay ahead of the IOException one or they would never run. Each
			// handler sends its own code, and onPostExecute then sends no further broadcast.
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-10");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return;
			context.sendBroadcast(forwardIntent);
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-11");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return;
			context.sendBroadcast(forwardIntent);
		}
		catch (NullPointerException e)
		{
			// Reached for example when the HTTP call returns null or the parser yields no
			// document, since replace or getElementsByTagName is then called on null.
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-2");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return;
			context.sendBroadcast(forwardIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-4");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return;
			context.sendBroadcast(forwardIntent);
		}
		catch (Exception e)
		{
			// Catches any other failure, such as an encoding or parsing error, and reports code
			// -1.
			e.printStackTrace();
			Intent forwardIntent = new Intent();
			forwardIntent.putExtra("ApiResponseCode", "-1");
			forwardIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null)
				return;
			context.sendBroadcast(forwardIntent);
		}
	}

	@Override
	public Void doInBackground(String... params) {
		// The varargs params are ignored; every value comes from the fields set in the
		// constructor.
		modifyMemberInfoN3Connect(this.mContext, this.cardNumber, this.loginID, this.loginPassword, this.email, this.address, this.recommendPhone, this.subscription, this.zipCode, this.newPassword, this.birthday, this.name, this.gender);
		return null;
	}

	@Override
	public void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		// A catch block has already broadcast the failure, so returning here avoids a second
		// broadcast.
		if (!this.connectCompleted)
			return;
		// A reply without T3900 is treated as code "96", which then takes the failure branch.
		if(this.responseCode==null || this.responseCode.equals(""))
			this.responseCode = "96";
		
		Intent forwardIntent = new Intent();
		forwardIntent.putExtra("ApiResponseCode", this.responseCode);
		
		// Only "00" counts as success, and the success intent carries the code but no error
		// message.
		if(this.responseCode.equals("00"))
			forwardIntent.setAction("API_RESPONSE_CODE_SUCCESS");
		else
		{
			forwardIntent.putExtra("ApiResponseErrorMsg", this.errorMsg);
			forwardIntent.setAction("API_RESPONSE_CODE_FAILED");
		}
		
		// Without a context no broadcast can be sent, so the result is silently dropped.
		if (this.mContext == null)
			return;
		
		this.mContext.sendBroadcast(forwardIntent);
	}
}
