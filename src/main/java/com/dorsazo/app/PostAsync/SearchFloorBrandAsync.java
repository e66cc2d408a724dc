/*
 * Sends a request tagged "FLOOR" with the given brand code, plus the stored card number, to a SOAP
 * service on an AsyncTask worker thread, and returns the decoded response XML when the service
 * answers "00". doInBackground passes the constructor's context and brand code to
 * sendExchangeUseConnect. That method builds the tagged transaction, URL-encodes it into a SOAP
 * envelope, posts it, strips the envelope, then decodes and parses the reply. Every failure,
 * whether a result code other than "00" or an exception, is broadcast as an
 * API_RESPONSE_CODE_FAILED intent carrying a code and message, and an empty string is returned.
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

public class SearchFloorBrandAsync extends AsyncTask<String, Void, String>
{

	private Context mContext;

	private String brandCode;

	/**
	 * Holds the last T3900 value read from the reply; it stays null until a TransXML element is
	 * read.
	 */
	private String responseCode;

	/**
	 * Keeps the last non-empty T3920 text seen, so a failure broadcast carries an empty message
	 * when the reply had none.
	 */
	private String errorMsg = "";

	public SearchFloorBrandAsync(Context pContext, String pBrandCode)
	{
		mContext = pContext;

		brandCode = pBrandCode;

	}

	private String sendExchangeUseConnect(Context pContext, String pBrandCode)
	{
		try
		{
			XMLParser parser = new XMLParser();
			String xml = "";

			// The card number comes from shared preferences rather than from the caller, so it is
			// whatever was stored before the task runs.
			String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(pContext, SharedFunctions.mMemberCardNumber);

			xml += ConnectData.xmlTag("0100", "0300"); // 訊息以及交易類別

			xml += ConnectData.xmlTag("0200", memberCardNumber);

			xml += ConnectData.xmlTag("0300", "270153");

			xml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());

			xml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());

			xml += ConnectData.xmlTag("4100", ConnectData.getUDID(pContext));

			xml += ConnectData.xmlTag("4200", "90291319");

			xml += ConnectData.xmlTag("5509", "A");

			// Sub Multi Field
			String subMultiField = ConnectData.xmlTag("421304", "FLOOR");
			// Both sub-fields are concatenated and then wrapped in one 4213 tag, nesting them
			// inside it.
			subMultiField += ConnectData.xmlTag("421305", pBrandCode);

			xml += ConnectData.xmlTag("4213", subMultiField);

			String requestXml = "<Trans>" + xml + "</Trans>";

			// The whole transaction is URL-encoded so its angle brackets travel as plain text
			// inside receiveData instead of as SOAP markup; URLDecoder reverses this below.
			String urlEncodeText = URLEncoder.encode(requestXml, "utf-8");

			String requestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
					+ urlEncodeText + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			String resultData = HttpConnectUtils.HttpConnectAddSoap(requestData);

			// Strips the response envelope by exact string match; if the server's header differs
			// in any character, such as attribute order, nothing is removed and the envelope stays
			// in the text handed to the parser.
			String s = resultData
					.replace(
							"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>",
							"").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			String result = URLDecoder.decode(s, "utf-8");

			Document doc = parser.getDomElement(result); // getting DOM element

			NodeList nl = doc.getElementsByTagName("TransXML");

			// Returns on the first element whose T3900 is "00"; otherwise responseCode ends as the
			// last element's code and errorMsg as the last non-empty T3920.
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				String returnCode = parser.getValue(e, "T3900");
				responseCode = returnCode;
				if (returnCode != null && returnCode.equals("00"))
				{
					return result;
				}

				String errorTmpMsg = parser.getValue(e, "T3920");

				if (errorTmpMsg != null && !errorTmpMsg.equals(""))
					errorMsg = errorTmpMsg;
			}

			// With no TransXML element, responseCode is still null here, so this call throws and
			// control moves to the NullPointerException handler, which broadcasts -2.
			if (!responseCode.equals("00"))
			{
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a context there is nothing to broadcast through, so the method returns
				// before calling sendBroadcast.
				if (pContext == null)
					return "";
				pContext.sendBroadcast(intent);
			}
		}
		catch (ClientProtocolException CPe)
		{
			// ClientProtocolException and SocketTimeoutException are IOException subclasses, so
			// their handlers must come before the IOException one to report -10 and -11 instead of
			// -4.
			CPe.printStackTrace();
			Intent intent = new Intent();
			String ErrorMsg = "網路發生錯誤，請稍後再試。(-10)";
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", ErrorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (pContext == null)
				return "";
			pContext.sendBroadcast(intent);
		}
		catch (SocketTimeoutException STe)
		{
			STe.printStackTrace();
			Intent intent = new Intent();
			String ErrorMsg = "網路發生錯誤，請稍後再試。(-11)";
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", ErrorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (pContext == null)
				return "";
			pContext.sendBroadcast(intent);
		}
		catch (IOException IOe)
		{
			IOe.printStackTrace();
			Intent intent = new Intent();
			String ErrorMsg = "網路發生錯誤，請稍後再試。(-4)";
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", ErrorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (pContext == null)
				return "";
			pContext.sendBroadcast(intent);
		}
		catch (NullPointerException NPe)
		{
			NPe.printStackTrace();
			Intent intent = new Intent();
			String ErrorMsg = "網路發生錯誤，請稍後再試。(-2)";
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", ErrorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (pContext == null)
				return "";
			pContext.sendBroadcast(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent intent = new Intent();
			String ErrorMsg = "網路發生錯誤，請稍後再試。(-1)";
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", ErrorMsg);
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (pContext == null)
				return "";
			pContext.sendBroadcast(intent);
		}

		// Reached after any failure broadcast, so callers see an empty string for every failure
		// and the decoded XML only for success.
		return "";

	}

	@Override
	public String doInBackground(String... params)
	{
		// Runs on the worker thread with the values captured in the constructor.
		return sendExchangeUseConnect(mContext, brandCode);
	}

}
