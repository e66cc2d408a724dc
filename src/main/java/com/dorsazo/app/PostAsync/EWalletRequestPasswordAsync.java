/*
 * Sends an e-wallet password request identified by card number, phone and certification code on an
 * AsyncTask worker thread. doInBackground forwards the six constructor values to
 * checkEWalletRequestPasswordConnect. That method assembles tagged fields, URL-encodes them into a
 * SOAP envelope and posts it, then strips and decodes the reply and reads its TransXML elements.
 * The result is broadcast under GET_EWALLET_PASSWORD_ERROR_CODE, the same action
 * EWalletPasswordSettingAsync uses, so receivers cannot tell the two tasks apart by action.
 * Exceptions are broadcast as API_RESPONSE_CODE_FAILED with negative codes, and a successful reply
 * may update the static MemberInfoData.dynamicEWalletCardNumber.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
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

public class EWalletRequestPasswordAsync extends AsyncTask<String, Void, String> {
	private Context mContext;

	private String cardNumber;
	private String logonPassword;
	private String phone;
	private String certificationCode;
	private String newPassword;

	/**
	 * Holds the last T3900 code from the reply and is left null when the reply has no TransXML
	 * element, which triggers the fallback code 96.
	 */
	private String errorCode;
	/**
	 * Empty by default so the message extra is always a string, even without a T3920 value.
	 */
	private String errorMsg = "";


	public EWalletRequestPasswordAsync(Context context, String cardNumber, String logonPassword, String phone, String certificationCode, String newPassword) {
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.phone = phone;
		this.certificationCode = certificationCode;
		this.newPassword = newPassword;
	}

	@Override	
	public String doInBackground(String... arg0) {
		// Execute arguments are ignored, and the request uses only what the constructor stored.
		return checkEWalletRequestPasswordConnect(mContext, cardNumber, logonPassword, phone, certificationCode, newPassword);
	}

	/**
	 *	索取 E-Wallet 密碼.
	 *	 @return 回傳錯誤代碼
	 */
	private String checkEWalletRequestPasswordConnect(Context context, String cardNumber, String logonPassword, String phone, String certificationCode, String newPassword) {

		try {
			String mMessgeType = ConnectData.xmlTag("0100", "0300");
			String mCardNumber = ConnectData.xmlTag("0200", cardNumber);
			// Unlike the password-setting task, this request carries the phone in 0203 and the
			// certification code in 0221.
			String mTelephone = ConnectData.xmlTag("0203", phone);
			String mCertificationCode = ConnectData.xmlTag("0221", certificationCode);
			// Logon type here is F, with the current logon password in 0232 and the new password
			// in 0248 rather than 02C7.
			String mLogonType = ConnectData.xmlTag("0230", "F");
			String mOriLoginPassword = ConnectData.xmlTag("0232", logonPassword);
			String mNewLoginPassword = ConnectData.xmlTag("0248", newPassword);
			String mGCMRegisterid = ConnectData.xmlTag(
					"0279",SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid));
			// Uses the same processing code as the password-setting request, so the two requests
			// differ only in their other fields.
			String mProcessingCode = ConnectData.xmlTag("0300", "392022");
			// Tags 1100 and 1200 come from separate clock reads and may differ by a tick.
			String mTranTime = ConnectData.xmlTag("1100", ConnectData.getCurrentTimeString());
			String mLocalTime = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			String mLocalDate = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			String mTerminalId = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			String mMerchantId = ConnectData.xmlTag("4200", "90291319");
			String mDeviceType = ConnectData.xmlTag("5509", "A");

			// The whole Trans block is URL-encoded as UTF-8 before it is placed in receiveData, so
			// characters such as < or & in the phone or passwords are escaped. The reply is
			// percent-encoded the same way, which is why it is decoded after the wrapper is
			// removed.
			String strurl = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soap:Body>" +
					"<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
					"<receiveData>" +
					URLEncoder.encode(
							"<Trans>" +

									mMessgeType +
									mCardNumber +
									mTelephone +
									mCertificationCode +
									mLogonType +
									mOriLoginPassword +
									mNewLoginPassword +
									mGCMRegisterid +
									mProcessingCode +
									mTranTime +
									mLocalTime +
									mLocalDate +
									mTerminalId +
									mMerchantId +
									mDeviceType +

									"</Trans>", "utf-8") +
					"</receiveData>" +
					"</ChiefPosService>" +
					"</soap:Body>" +
					"</soap:Envelope>";

			// Blocks until the server answers or an exception is thrown, and the catches below map
			// each exception type to a code.
			String strFull = HttpConnectUtils.HttpConnectAddSoap(strurl);

			// The envelope is removed by exact text match, so a reply with different whitespace or
			// attribute order still has its wrapper when it reaches the decoder and parser.
			strFull = strFull
					.replace("" +
							"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" +
							"<ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\">" +
							"<ChiefPosServiceResult>", "");

			strFull = strFull.replace("" +
					"</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");


			//解碼
			strFull = URLDecoder.decode(strFull, "utf-8");

			Document doc = null;
			XMLParser parser = new XMLParser();
			String xml = strFull;
			doc = parser.getDomElement(xml); // 讀取 user response XML 的 Document

			// Each loop pass overwrites errorCode, while errorMsg changes only on a non-empty
			// T3920. With elements coded 12 then 00 and messages X then empty, the result is code
			// 00 with message X.
			NodeList nl = doc.getElementsByTagName("TransXML");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				//回傳的授權碼
				errorCode = parser.getValue(e, "T3900");

				//回應訊息
				String errorString = parser.getValue(e, "T3920");
				if ((errorString != null) && (!errorString.equals("")))
					errorMsg = errorString;

				// A null T3900 would make equals throw here, ending in the -2 catch rather than
				// the 96 fallback.
				if ((errorCode.equals("00"))){// 交易成功
					//交易卡片號碼
					String temp = parser.getValue(e, "T0200");
					// On success, the returned T0200 card number replaces the shared static value
					// only when it is non-empty.
					if ((temp != null) &&(!temp.equals("")) )
						MemberInfoData.dynamicEWalletCardNumber = temp;
				}
			}//End For

			//組回應字串
			if( (errorCode != null) && (!errorCode.equals("")) ){
				Intent mErrorIntent = new Intent();
				mErrorIntent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
				mErrorIntent.putExtra("ApiResponseErrorMsg", errorMsg);
				mErrorIntent.putExtra("ApiResponseCode", errorCode);
				// A missing context suppresses the broadcast and makes the task return null, just
				// as a failure does.
				if(context == null)
					return null;
				context.sendBroadcast(mErrorIntent);

			}else{
				// An empty or absent T3900 is reported as code 96.
				errorCode = "96";
				Intent mErrorIntent = new Intent();
				mErrorIntent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
				mErrorIntent.putExtra("ApiResponseErrorMsg", errorMsg);
				mErrorIntent.putExtra("ApiResponseCode", errorCode);
				if(context == null)
					return null;
				context.sendBroadcast(mErrorIntent);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent mErrorIntent = new Intent();
			mErrorIntent.putExtra("ApiResponseCode", "-10");
			mErrorIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			mErrorIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(mErrorIntent);
			return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent mErrorIntent = new Intent();
			mErrorIntent.putExtra("ApiResponseCode", "-11");
			mErrorIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			mErrorIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(mErrorIntent);
			return null;
		}catch (NullPointerException e) {
			e.printStackTrace();
			Intent mErrorIntent = new Intent();
			mErrorIntent.putExtra("ApiResponseCode", "-2");
			mErrorIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			mErrorIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(mErrorIntent);
			return null;
		} catch(IOException e) {
			e.printStackTrace();
			Intent mErrorIntent = new Intent();
			mErrorIntent.putExtra("ApiResponseCode", "-4");
			mErrorIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			mErrorIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(mErrorIntent);
			return null;
		} catch(Exception e) {
			e.printStackTrace();
			Intent mErrorIntent = new Intent();
			mErrorIntent.putExtra("ApiResponseCode", "-1");
			mErrorIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			mErrorIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null)
				context.sendBroadcast(mErrorIntent);
			return null;
		}

		// Reached only after a result broadcast was sent, and AsyncTask hands this code to
		// onPostExecute.
		return errorCode;

	}

}
