/*
 * Submits a transaction made from a card number, a password and caller-supplied XML to a SOAP
 * service on an AsyncTask worker thread, and returns the service's result code. doInBackground
 * hands the constructor's values to sendExchangeGiftRequestConnect. That method builds the fixed
 * tags, appends the caller's fragment, URL-encodes everything into a SOAP envelope, posts it and
 * parses the decoded reply. Each failing result code and each exception is broadcast as an
 * API_RESPONSE_CODE_FAILED intent carrying a code and message.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SendExchangeGiftRequestAsync extends AsyncTask<String, Void, String>
{

	private Context mContext;

	private String cardNumber;

	private String logonPassword;

	/**
	 * This raw XML fragment is appended verbatim, so it must already be well-formed tags; it is
	 * not escaped here.
	 */
	private String exchangeTag;

	/**
	 * Holds the T3900 code of the last TransXML element, with "96" substituted when that code is
	 * missing or empty.
	 */
	private String responseCode;

	private String errorMsg = "";

	public SendExchangeGiftRequestAsync(Context pContext, String pCardNumber, String pLogonPassword, String pExchangeTag)
	{
		mContext = pContext;

		cardNumber = pCardNumber;

		logonPassword = pLogonPassword;

		exchangeTag = pExchangeTag;
	}

	private String sendExchangeGiftRequestConnect(Context pContext, String pCardNumber, String pLogonPassword, String pExchangeTag)
	{
		try
		{
			XMLParser parser = new XMLParser();
			String xml = "";

			xml += ConnectData.xmlTag("0100", "0200"); // 訊息以及交易類別

			xml += ConnectData.xmlTag("0200", pCardNumber);

			xml += ConnectData.xmlTag("0232", pLogonPassword);

			xml += ConnectData.xmlTag("0300", "607090");

			xml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());

			xml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());

			xml += ConnectData.xmlTag("4100", ConnectData.getUDID(pContext));

			xml += ConnectData.xmlTag("4200", "90291319");

			xml += ConnectData.xmlTag("4221", "APP");

			xml += ConnectData.xmlTag("5509", "A");

			// Added after all fixed tags and before the closing Trans tag, so the caller's content
			// becomes part of the same transaction.
			xml += pExchangeTag;

			String requestXml = "<Trans>" + xml + "</Trans>";

			// URL-encoding keeps the transaction's markup as plain text inside receiveData; the
			// reply is decoded the same way below.
			String urlEncodeText = URLEncoder.encode(requestXml, "utf-8");

			String requestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
					+ urlEncodeText + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			String resultData = HttpConnectUtils.HttpConnectAddSoap(requestData);

			// Strips the response envelope by exact string match; any difference in the server's
			// header leaves it in place for the parser.
			String s = resultData
					.replace(
							"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>",
							"").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			String result = URLDecoder.decode(s, "utf-8");

			Document doc = parser.getDomElement(result); // getting DOM element

			NodeList nl = doc.getElementsByTagName("TransXML");

			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");
				// A missing or empty T3900 becomes "96", which is not "00", so such a reply is
				// broadcast as a failure instead of leaving responseCode null.
				if (responseCode == null || responseCode.equals(""))
					responseCode = "96";

				String errorTmpMsg = parser.getValue(e, "T3920");

				if (errorTmpMsg != null && !errorTmpMsg.equals(""))
					errorMsg = errorTmpMsg;

				// The broadcast sits inside the loop, so a reply with two failing TransXML
				// elements sends two intents, each with the errorMsg gathered so far.
				if (!responseCode.equals("00"))
				{
					Intent intent = new Intent();
					intent.setAction("API_RESPONSE_CODE_FAILED");
					intent.putExtra("ApiResponseCode", responseCode);
					intent.putExtra("ApiResponseErrorMsg", errorMsg);
					if (pContext == null)
						return "";
					pContext.sendBroadcast(intent);
				}
			}
			// Returns "00" on success and the server's code or "96" on failure; if the reply has
			// no TransXML element, responseCode is never assigned and null is returned.
			return responseCode;
		}
		catch (ClientProtocolException CPe)
		{
			// ClientProtocolException and SocketTimeoutException are IOException subclasses, so
			// their handlers must come before the IOException one to keep the -10 and -11 codes.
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

		// Only exception paths reach here, so an empty string marks a transport or parsing
		// failure, while server-side failures return their code above.
		return "";

	}

	@Override
	public String doInBackground(String... params)
	{
		// Runs on the worker thread with the card number, password and exchange XML captured in
		// the constructor.
		return sendExchangeGiftRequestConnect(mContext, cardNumber, logonPassword, exchangeTag);
	}

}
