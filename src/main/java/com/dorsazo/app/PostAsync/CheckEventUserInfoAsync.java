/*
 * Sends a card number, ID number, password and a stored registration ID to the SOAP gateway on a
 * background thread and reports whether the gateway accepted them. checkEventUserInfoConnect
 * builds the tagged fields, wraps and URL-encodes them into the SOAP body, strips the reply's
 * envelope and parses the decoded XML. The first TransXML element with T3900 "00" ends the call
 * with the stripped reply string. Otherwise the last element's code and message go out in an
 * API_RESPONSE_CODE_FAILED broadcast and the result is "". Caught exceptions are broadcast with
 * negative codes and also return "".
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

public class CheckEventUserInfoAsync extends AsyncTask<String, Void, String> {
	private Context mContext;
	/**
	 * Starts null and stays null when the reply has no TransXML element.
	 */
	private String responseCode;
	private String errorMsg = "";
	private String cardNumber,idNumber,logonPassword;

	public CheckEventUserInfoAsync(Context context, String cardNumber, String idNumber, String logonPassword) {
		mContext = context;
		this.cardNumber = cardNumber;
		this.idNumber =idNumber;
		this.logonPassword =logonPassword;
	}

	/**
	 * Callers tell success from failure by the result: the stripped reply on "00", "" on every
	 * failure path.
	 */
	private String checkEventUserInfoConnect(Context context, String cardNumber, String idNumber, String logonPassword) {
		try {
			String gcmregisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
			String T0100 = ConnectData.xmlTag("0100", "0300");
			String T0200 = ConnectData.xmlTag("0200", cardNumber);
			String T0230 = ConnectData.xmlTag("0230", "I");
			String T0231 = ConnectData.xmlTag("0231", idNumber);
			String T0232 = ConnectData.xmlTag("0232", logonPassword);
			String T0279 = ConnectData.xmlTag("0279", gcmregisterid);
			String T0300 = ConnectData.xmlTag("0300", "390001");
			String T1200 = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			String T1300 = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			String T4100 = ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			String T4200 = ConnectData.xmlTag("4200", "90291319");
			String T5509 = ConnectData.xmlTag("5509", "A");
			String TransData = T0100 + T0200 + T0230 + T0231 + T0232 + T0279 + T0300
					+ T1200 + T1300 + T4100 + T4200 + T5509;
			String postData = "<Trans>" + TransData + "</Trans>";
			String postData2 = URLEncoder.encode(postData, "utf-8");
			String response = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posgateway.example/\"><receiveData>"
					+ postData2 + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");
			// strip the SOAP envelope from the reply
			response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Only this decoded copy is parsed; response itself keeps its URL-encoded form.
			String decodedResponse = URLDecoder.decode(response, "utf-8");
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(decodedResponse);
			NodeList nl = doc.getElementsByTagName("TransXML");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");
				if (responseCode!=null && responseCode.equals("00")) {
					// Returns response, the envelope-stripped text before URL decoding, not
					// decodedResponse, so the success value is still URL-encoded.
					return response;
				}else{
					// A missing or empty T3900 becomes "96" so the broadcast carries a non-empty
					// code. For example, an element with only a T3920 yields code "96" plus that
					// message.
					if(responseCode==null || responseCode.equals("")){
						responseCode = "96";
					}
					String code = parser.getValue(e, "T3920");
					if (code!=null && !code.equals("")) {
						errorMsg = code;
					}
				}
			}

			// Reached only when no element returned "00". With at least one element the test
			// always holds. With no element responseCode is null, so this call throws
			// NullPointerException, which the -2 handler reports.
			if(!responseCode.equals("00")){
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode",responseCode);
				intent.putExtra("ApiResponseErrorMsg",errorMsg);
				// Without a context nothing can be broadcast, so the failure result "" is returned
				// directly.
				if(context == null)return "";
				context.sendBroadcast(intent);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-10");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return "";
			context.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-11");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return "";
			context.sendBroadcast(intent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-2");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return "";
			context.sendBroadcast(intent);
		}catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-4");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return "";
			context.sendBroadcast(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-1");
			intent.putExtra("ApiResponseErrorMsg","\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)return "";
			context.sendBroadcast(intent);
		}
		// Reached after a caught exception; its broadcast has already been sent, and the result is
		// "" as on the code-failure path.
		return "";

	}


	/**
	 * params is ignored; the constructor's values are used. AsyncTask delivers the string to
	 * onPostExecute on the main thread.
	 */
	@Override
	public String doInBackground(String... params) {

		return this.checkEventUserInfoConnect(mContext,cardNumber,idNumber,logonPassword);
	}

}
