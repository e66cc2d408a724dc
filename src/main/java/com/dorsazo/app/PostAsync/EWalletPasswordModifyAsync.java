/*
 * Asks a SOAP service to change an e-wallet password on a background thread and reports the
 * outcome by broadcast. doInBackground passes the constructor's stored values to
 * checkEWalletPasswordSettingConnect. That method sends the login data with the old and new
 * passwords in a URL-encoded Trans payload, strips and decodes the SOAP reply, and reads the
 * result code and message from the TransXML elements. Each parsed response is broadcast as
 * GET_EWALLET_PASSWORD_ERROR_CODE whether it succeeded or not, while exceptions are broadcast as
 * API_RESPONSE_CODE_FAILED with a negative code.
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

public class EWalletPasswordModifyAsync extends AsyncTask<String, Void, String> {
	
	/**
	 * Arguments are stored by position: the second goes to loginID, the third to logonPassword,
	 * the fourth to ewalletOldPassword and the fifth to ewalletNewPassword. These are then sent in
	 * tags 0231, 0232, 02C7 and 0248 respectively.
	 */
	public EWalletPasswordModifyAsync(Context context, String mIDKey, String LoginID,
			String Password, String fromEWalletNewPassword) {
		mContext = context;
		loginID = mIDKey;
		logonPassword = LoginID;
		ewalletOldPassword = Password;
		ewalletNewPassword = fromEWalletNewPassword;	
	}

	private Context mContext;
	private String loginID;
	private String logonPassword;
	private String ewalletOldPassword;
	private String ewalletNewPassword;
	/**
	 * Holds T3900 of the last TransXML element, is replaced by "96" when null or empty, and is the
	 * task's return value.
	 */
	private String errorCode;
	/**
	 * Starts empty and only takes non-empty T3920 values, so the last non-empty message wins.
	 */
	private String errorMsg = "";
	
	/**
	 * The params array is not read; the inputs come from the fields set in the constructor.
	 */
	@Override
	public String doInBackground(String... params) {
		return checkEWalletPasswordSettingConnect(mContext, loginID, logonPassword, ewalletOldPassword, ewalletNewPassword);
	}

	private String checkEWalletPasswordSettingConnect(Context context, String mLoginID, String mLogonPassword, String mOldPassword, String mNewPassword) {
			try {
				SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
				String a0100_msgType = ConnectData.xmlTag("0100", "0300");			
				String a0230_inputType = ConnectData.xmlTag("0230", "M");			
				String a0231_inputData1 = ConnectData.xmlTag("0231", mLoginID);		
				String a0232_inputData2 = ConnectData.xmlTag("0232", mLogonPassword);
				// The new password goes in tag 0248 and the current e-wallet password in tag 02C7.
				String a0248_newPassword = ConnectData.xmlTag("0248", mNewPassword);
				String a02c7_eWalletPassword = ConnectData.xmlTag("02C7", mOldPassword);
				String a0300_AccesscodeFlag = ConnectData.xmlTag("0300", "390001");
				String a1200_txnTime = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
				String a1300_txnDate = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
				String a4100_termID = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
				String a4200_storeSeq = ConnectData.xmlTag("4200", "90291319");
				String a5509_sysStatusCode = ConnectData.xmlTag("5509","A");
				// The tags are joined in a fixed order into the Trans body; a new field needs both
				// a tag line and a place in this concatenation.
				final String reqXML = a0100_msgType + a0230_inputType + a0231_inputData1 + a0232_inputData2 + a0248_newPassword + a02c7_eWalletPassword + a0300_AccesscodeFlag + a1200_txnTime + a1300_txnDate + a4100_termID + a4200_storeSeq + a5509_sysStatusCode;			
				// URL-encoding lets the Trans XML sit as text inside receiveData; the reply
				// carries its payload encoded the same way and is decoded below.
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
				// Like the replacement above, this matches exact text and only strips the envelope
				// when the server writes it in exactly this form.
				resData = resData.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");			
				resData = URLDecoder.decode(resData, "utf-8");			
				XMLParser parser = new XMLParser();
				Document doc = parser.getDomElement(resData);			
				NodeList nl = doc.getElementsByTagName("TransXML");			
				// Each TransXML element overwrites errorCode, so only the last element's code
				// reaches the checks below.
				for (int i = 0; i < nl.getLength(); i++) {				
		            Element e = (Element) nl.item(i);
		            errorCode = parser.getValue(e, "T3900");
		            String mCheckErrorMsg = parser.getValue(e, "T3920");
		            if(mCheckErrorMsg != null && !mCheckErrorMsg.equals("")){
		            	errorMsg = mCheckErrorMsg;
		            }
		            if(errorCode.equals("00")){		         	            	 
		            }			               
		        }    
				// A missing code is changed to "96" before broadcasting; the null test comes first
				// so equals is not called on null.
				if(errorCode == null || errorCode.equals("")){
					errorCode = "96";
					Intent intentAPIError = new Intent();
					intentAPIError.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
					intentAPIError.putExtra("ApiResponseErrorMsg", errorMsg);
					intentAPIError.putExtra("ApiResponseCode", errorCode);
					// Without a context no broadcast is possible, and null is returned instead of
					// the code.
					if(context == null){
						return null;
					} else {
						context.sendBroadcast(intentAPIError);
					}
				} else {
					// Both branches broadcast under the same action with the code and message,
					// including for "00", so a receiver must inspect ApiResponseCode to tell
					// success from failure.
					Intent intentAPIError = new Intent();
					intentAPIError.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
					intentAPIError.putExtra("ApiResponseErrorMsg", errorMsg);
					intentAPIError.putExtra("ApiResponseCode", errorCode);
					if(context == null){
						return null;
					} else {
						context.sendBroadcast(intentAPIError);
					}
				}
			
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
		// Reached only when a response was parsed and broadcast; the value is "96" if the server
		// gave no code.
		return errorCode;
		}

}
