/*
 * Submits a member card application as an AsyncTask. The constructor stores the applicant's
 * fields, doInBackground builds a tagged XML transaction, sends it inside a SOAP envelope and
 * parses the reply, and onPostExecute turns the result into a broadcast. The request body is
 * wrapped in Trans, URL-encoded and placed in receiveData; the reply has its fixed envelope text
 * stripped, is URL-decoded, and is read for TransXML elements. responseCode and errorMsg carry the
 * outcome from the worker thread to onPostExecute. An exception broadcasts
 * API_RESPONSE_CODE_FAILED with a negative code from the worker thread; if it happens before the
 * reply is read, responseCode stays null and onPostExecute sends nothing more.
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
 * 申辦會員卡
 */
public class AddMemberCardAsync extends AsyncTask<String, Void, Void>{
	/**
	 * This receives every broadcast; when it is null, the result is dropped without notice.
	 */
	private Context mContext;
	/**
	 * This stays null until a reply is parsed, and onPostExecute treats null as a failure that has
	 * already been reported.
	 */
	private String responseCode;
	/**
	 * This stays empty unless a reply carries a non-empty T3920 value.
	 */
	private String errorMsg = "";
	
	private String IDNumber;
	private String phoneNumber;
	private String birthday;
	private String certificationCode;
	private String memberName;
	private String gender;
	private String email;
	private String address;
	private String recommendPhone;
	private String zipCode;
	private String subscription;
	private String newPassword;
	private String marriage;
	
	public AddMemberCardAsync(Context mContext, String IDNumber, String phoneNumber, String birthday, String certificationCode, String memberName, String gender,
			String email, String address, String recommendPhone, String zipCode, String subscription, String newPassword, String marriage){
		this.mContext = mContext;
		this.IDNumber = IDNumber;
		this.phoneNumber = phoneNumber;
		this.birthday = birthday;
		this.certificationCode = certificationCode;
		this.memberName = memberName;
		this.gender = gender;
		this.email = email;
		this.address = address;
		this.recommendPhone = recommendPhone;
		this.zipCode = zipCode;
		this.subscription = subscription;
		this.newPassword = newPassword;
		this.marriage = marriage;
	}

	/**
	 * http connect 申辦會員卡
	 */
	private void addMemberCardConnect(Context context, String IDNumber, String phoneNumber, String birthday, String certificationCode, String memberName, String gender,
			String email, String address, String recommendPhone, String zipCode, String subscription, String newPassword, String marriage){
		try{
			// The stored push registration id is sent with the request under tag 0279.
			String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			
			String sendContent = "";
			
			// Fields are appended in ascending tag order, mixing the applicant's values with fixed
			// ones such as B at 0230 and 1 at 02D1.
			sendContent += ConnectData.xmlTag("0100", "0300");
			sendContent += ConnectData.xmlTag("0202", IDNumber);
			sendContent += ConnectData.xmlTag("0203", phoneNumber);
			sendContent += ConnectData.xmlTag("0204", birthday);
			sendContent += ConnectData.xmlTag("0221", certificationCode);
			sendContent += ConnectData.xmlTag("0230", "B");
			sendContent += ConnectData.xmlTag("0232", newPassword);
			sendContent += ConnectData.xmlTag("0233", memberName);
			sendContent += ConnectData.xmlTag("0234", gender);
			sendContent += ConnectData.xmlTag("0235", marriage);
			sendContent += ConnectData.xmlTag("0237", email);
			sendContent += ConnectData.xmlTag("0239", address);
			sendContent += ConnectData.xmlTag("0243", recommendPhone);
			sendContent += ConnectData.xmlTag("0247", zipCode);
			sendContent += ConnectData.xmlTag("0259", subscription);
			sendContent += ConnectData.xmlTag("0279", gcmRegisterid);
			sendContent += ConnectData.xmlTag("02D1", "1");
			sendContent += ConnectData.xmlTag("0300", "390001");
			// Time, date and device id are read while the request is being built, so they reflect
			// the moment it is sent.
			sendContent += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			sendContent += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			sendContent += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			sendContent += ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID");
			sendContent += ConnectData.xmlTag("5509", "A");
			
			sendContent = "<Trans>" + sendContent + "</Trans>";
			// The whole transaction is URL-encoded so its angle brackets do not become part of the
			// SOAP XML; the reply is decoded the same way below.
			sendContent = URLEncoder.encode(sendContent, "utf-8");
			
			String response = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
																  "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
																  "<soap:Body>" +
																  "<ChiefPosService xmlns=\"http://pos-service.example/\">" +
																  "<receiveData>" + sendContent + "</receiveData>" +
																  "</ChiefPosService>" +
																  "</soap:Body>" +
																  "</soap:Envelope>");
			
			// The envelope is removed by exact string match, so any difference in the server's
			// prefix, even attribute order, leaves the full envelope in place for the decode and
			// parse.
			response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
			response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			response = URLDecoder.decode(response, "utf-8");
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(response);
			
			// With no TransXML element the loop below never runs, so 96 is the only code that gets
			// set.
			NodeList nl = doc.getElementsByTagName("TransXML");
			if(nl.getLength() == 0)
				responseCode = "96";
			
			for(int index = 0 ; index < nl.getLength() ; index ++){
				Element e = (Element) nl.item(index);
				
				// T3900 holds the result code and T3920 holds the error text.
				String responseResult = parser.getValue(e, "T3900");
				String responseError = parser.getValue(e, "T3920");
				
				// 錯誤時的訊息
				if(responseError != null && !responseError.equals(""))
					errorMsg = responseError;
				
				// A missing or empty result code becomes 96; when there are several TransXML
				// elements, the last one's code wins.
				if(responseResult != null && !responseResult.equals(""))
					responseCode = responseResult;
				else
					responseCode = "96";
				
				// 儲存身分證字號
				SharePreferencesUtility.setMemberIdNumber(context, SharedFunctions.mMemberIdNumber, IDNumber);
			}
		} catch(ClientProtocolException e){
			e.printStackTrace();
			
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			// The intent is built before the null check, so a missing context just drops the
			// broadcast.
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
		// All the network work runs here on the background thread; any arguments given to execute
		// are ignored in favour of the constructor's fields.
		addMemberCardConnect(mContext, IDNumber, phoneNumber, birthday, certificationCode, memberName, gender, email, address, recommendPhone, zipCode, subscription, newPassword, marriage);
		return null;
	}

	@Override
	public void onPostExecute(Void result){
		super.onPostExecute(result);
		
		// 連線失敗時已在背景送出廣播
		if(responseCode == null)
			return;
		
		Intent intent = new Intent();
		intent.putExtra("ApiResponseCode", responseCode);
		// Only 00 counts as success, and the success broadcast carries no message; any other code,
		// including 96, carries errorMsg, which may be empty.
		if(responseCode.equals("00"))
			intent.setAction("API_RESPONSE_CODE_SUCCESS");
		else{
			intent.putExtra("ApiResponseErrorMsg", errorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
		}
		if(mContext == null)
			return;
		mContext.sendBroadcast(intent);
	}
}
