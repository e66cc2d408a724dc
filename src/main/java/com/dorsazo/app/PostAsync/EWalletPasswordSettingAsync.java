/*
 * Sends a request to set a card's e-wallet password on an AsyncTask worker thread, and reports the
 * outcome through broadcasts rather than callbacks. doInBackground passes the context and three
 * credentials stored by the constructor to checkEWalletPasswordSettingConnect. That method builds
 * tagged fields, URL-encodes them inside a SOAP envelope and posts it through HttpConnectUtils,
 * then strips, decodes and parses the reply. The result code and message are broadcast under
 * GET_EWALLET_PASSWORD_ERROR_CODE, and any exception is broadcast under API_RESPONSE_CODE_FAILED
 * with a negative code. A successful reply can also overwrite the static
 * MemberInfoData.dynamicEWalletCardNumber.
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

public class EWalletPasswordSettingAsync  extends AsyncTask<String, Void, String> {

	private Context mContext;
	private String cardNumber;
	private String logonPassword;
	private String ewalletPassword;

	/**
	 * Holds the last T3900 value seen in the reply and stays null until the parse loop assigns it,
	 * which the empty check below relies on to pick code 96.
	 */
	private String errorCode;
	/**
	 * Starts empty so the message extra in the broadcast is never null, even when the reply has no
	 * non-empty T3920.
	 */
	private String errorMsg = "";


	public EWalletPasswordSettingAsync(Context context, String cardNumber, String logonPassword, String ewalletPassword) {
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.ewalletPassword = ewalletPassword;
	}

	@Override
	public String doInBackground(String... arg0) {
		// The varargs passed to execute are ignored, because all input comes from the constructor
		// fields.
		return checkEWalletPasswordSettingConnect(mContext, cardNumber, logonPassword, ewalletPassword);
	}

	/**
	 *	E-Wallet 密碼設定.
	 *	 @return 回傳錯誤代碼
	 */
	private String checkEWalletPasswordSettingConnect(Context context, String cardNumber, String logonPassword, String ewalletPassword) {

		try {
			String mMessgeType = ConnectData.xmlTag("0100", "0300");
			String mCardNumber = ConnectData.xmlTag("0200", cardNumber);
			String mLogonType = ConnectData.xmlTag("0230", "MP");
			String mLogonPwd = ConnectData.xmlTag("0232", logonPassword);
			// The registration id is read through SharePreferencesUtility, which is given the
			// context along with SharedFunctions.mGcmRegisterid.
			String mGCMRegisterid = ConnectData.xmlTag(
					"0279",SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid));
			// The new e-wallet password travels in tag 02C7, while the logon password goes in 0232
			// with logon type MP.
			String mNewEwalletPassword = ConnectData.xmlTag("02C7", ewalletPassword);
			String mProcessingCode = ConnectData.xmlTag("0300", "392022");
			// The time is fetched separately for tags 1100 and 1200, so the two values can differ
			// if the clock ticks between the calls.
			String mTranTime = ConnectData.xmlTag("1100", ConnectData.getCurrentTimeString());
			String mLocalTime = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			String mLocalDate = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			String mTerminalId = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			String mMerchantId = ConnectData.xmlTag("4200", "90291319");
			String mDeviceType = ConnectData.xmlTag("5509", "A");

			// Only the Trans payload is URL-encoded as UTF-8, so markup characters in passwords or
			// card numbers arrive as percent escapes instead of breaking the envelope, while the
			// SOAP wrapper itself stays literal.
			String strurl = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
						"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
						"<soap:Body>" +
							"<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
								"<receiveData>" +
									URLEncoder.encode(
										"<Trans>" +

										mMessgeType +
										mCardNumber +
										mLogonType +
										mLogonPwd +
										mGCMRegisterid +
										mNewEwalletPassword +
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

			// This network call blocks, which is acceptable because doInBackground runs off the
			// main thread, and its exceptions land in the catch blocks below.
			String strFull = HttpConnectUtils.HttpConnectAddSoap(strurl);

			// String.replace removes the response wrapper only when it matches this text exactly,
			// including attribute order; otherwise the wrapper stays in and is passed on to
			// decoding and parsing.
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

			// Each TransXML element overwrites errorCode, so with several elements the last one
			// decides the result: codes 05 then 00 yield 00. With no elements, errorCode stays
			// null.
			NodeList nl = doc.getElementsByTagName("TransXML");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				//回傳的授權碼
				errorCode = parser.getValue(e, "T3900");

				//回應訊息
				String errorString = parser.getValue(e, "T3920");
				if ((errorString != null) && (!errorString.equals("")))
					errorMsg = errorString;

				// If getValue returned null for T3900, this call would throw NullPointerException,
				// which the catch below reports as code -2.
				if ((errorCode.equals("00"))){// 交易成功
					//交易卡片號碼
					String temp = parser.getValue(e, "T0200");
					// Only a non-empty card number replaces the shared static value, so a blank
					// T0200 keeps whatever was stored before.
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
				// Without a context, nothing is broadcast and the task returns null instead of the
				// code.
				if(context == null)
					return null;
				context.sendBroadcast(mErrorIntent);

			}else{
				// No usable T3900 came back, so the reply is reported as code 96.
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
			// ClientProtocolException and SocketTimeoutException are subclasses of IOException, so
			// their catches must come before the IOException catch. Each failure path broadcasts
			// its own negative code and returns null.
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

		// Returns the server's T3900 code, or 96 when none was found, and AsyncTask hands this
		// value to onPostExecute.
		return errorCode;

	}

}
