/*
 * Fetches a member's coupon obtain history on an AsyncTask background thread. It appends tagged
 * fields into a Trans XML payload, URL-encodes it into a SOAP envelope and posts it through
 * HttpConnectUtils. It then strips and URL-decodes the reply and has XMLParser turn each TransXML
 * element into CouponObtainHistoryItem rows. doInBackground ignores its arguments, so the
 * constructor must set the context and the three identifiers first. Failures go out as an
 * API_RESPONSE_CODE_FAILED broadcast carrying a code and a message, and the public responseCode
 * and responseMessage fields stay readable after the run. A null result means an exception was
 * caught, or the reply failed and there was no context to broadcast to.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.CouponObtainHistoryItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CouponObtainHistoryAsync extends AsyncTask<String, Void, ArrayList<CouponObtainHistoryItem>> {
	public String accountNo;
	public String institutionCode;
	public String memberId;
	public Context context;
	/**
	 * Holds the T3900 value of the last TransXML element parsed, or "96" when that value is empty.
	 * It stays null until the first element is read.
	 */
	public String responseCode;
	/**
	 * Starts empty, so a failure broadcast carries "" rather than null when no element supplies a
	 * T3920 message.
	 */
	public String responseMessage = "";

	public CouponObtainHistoryAsync(Context c, String accountNo, String institutionCode, String memberId) {
		this.context = c;
		this.accountNo = accountNo;
		this.institutionCode = institutionCode;
		this.memberId = memberId;
	}

	@Override
	public ArrayList<CouponObtainHistoryItem> doInBackground(String... urls) {
		// The urls varargs are never read; every input comes from the fields set in the
		// constructor.
		return checkCouponObtainHistoryConnect(context, accountNo, institutionCode, memberId);
	}

	private ArrayList<CouponObtainHistoryItem> checkCouponObtainHistoryConnect(Context c, String accountNo, String institutionCode, String memberId) {
		try {
			String srcXML = "";
			// Each xmlTag result is appended in this order. Only 0200, 0232, 1304 and 4100 change
			// per call; the other fields are constants or the current time and date.
			srcXML += ConnectData.xmlTag("0100", "0100");
			srcXML += ConnectData.xmlTag("0200", accountNo);
			srcXML += ConnectData.xmlTag("0232", institutionCode);
			srcXML += ConnectData.xmlTag("0300", "200174");
			srcXML += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			srcXML += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			srcXML += ConnectData.xmlTag("1304", memberId);
			srcXML += ConnectData.xmlTag("4100", ConnectData.getUDID(c));
			srcXML += ConnectData.xmlTag("4200", "90291319");
			srcXML += ConnectData.xmlTag("5509", "A");

			// The whole Trans payload is URL-encoded, so its angle brackets travel as text inside
			// receiveData and are not read as nested SOAP elements.
			String xmlString = "<Trans>" + srcXML + "</Trans>";
			String soapRequestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://service.example/\"><receiveData>"
					+ URLEncoder.encode(xmlString, "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			String response = HttpConnectUtils.HttpConnectAddSoap(soapRequestData);
			// strip the SOAP envelope before decoding the payload
			response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"" + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://service.example/\"><ChiefPosServiceResult>", "");
			// String.replace matches only this exact text. A reply whose envelope differs in
			// attribute order or whitespace keeps its wrapper and reaches the decoder whole.
			response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Decoding after stripping restores the TransXML markup. URLDecoder also turns each +
			// into a space.
			response = URLDecoder.decode(response, "utf-8");

			XMLParser parser = new XMLParser();

			Document doc = parser.getDomElement(response);
			NodeList nl = doc.getElementsByTagName("TransXML");

			ArrayList<CouponObtainHistoryItem> couponObtainHistoryList = new ArrayList<CouponObtainHistoryItem>();

			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);

				// Each pass overwrites responseCode, so only the last element's code decides the
				// check after the loop. An earlier element with "00" still adds its rows.
				responseCode = parser.getValue(e, "T3900");
				if (responseCode == null || responseCode.equals("")) {
					responseCode = "96";
				}

				String tempMessage = parser.getValue(e, "T3920");
				if (tempMessage != null && !tempMessage.equals("")) {
					responseMessage = tempMessage;
				}

				if (responseCode.equals("00")) {

					// The row count comes from the T5549 elements inside e, and values are
					// read from e by index j.
					NodeList nl1 = e.getElementsByTagName("T5549");

					if (nl1.getLength() > 0) {

						for (int j = 0; j < nl1.getLength(); j++) {
							CouponObtainHistoryItem couponObtainHistoryItem = new CouponObtainHistoryItem();

							couponObtainHistoryItem.setT554901(parser.getChildValue(e, "T554901", j));
							couponObtainHistoryItem.setT554902(parser.getChildValue(e, "T554902", j));
							// T554903 to T554905 pass through StringParser.formatTheNumber only
							// when they are non-null and non-empty; null or empty values are
							// stored unchanged.
							String temp = parser.getChildValue(e, "T554903", j);
							if (temp != null && !temp.equals("")) {
								temp = StringParser.formatTheNumber(temp);
							}
							couponObtainHistoryItem.setT554903(temp);
							temp = parser.getChildValue(e, "T554904", j);
							if (temp != null && !temp.equals("")) {
								temp = StringParser.formatTheNumber(temp);
							}
							couponObtainHistoryItem.setT554904(temp);
							temp = parser.getChildValue(e, "T554905", j);
							if (temp != null && !temp.equals("")) {
								temp = StringParser.formatTheNumber(temp);
							}
							couponObtainHistoryItem.setT554905(temp);
							couponObtainHistoryItem.setT554906(parser.getChildValue(e, "T554906", j));
							couponObtainHistoryItem.setT554907(parser.getChildValue(e, "T554907", j));
							couponObtainHistoryItem.setT554908(parser.getChildValue(e, "T554908", j));
							couponObtainHistoryItem.setT554909(parser.getChildValue(e, "T554909", j));
							couponObtainHistoryItem.setT554910(parser.getChildValue(e, "T554910", j));
							couponObtainHistoryItem.setT554911(parser.getChildValue(e, "T554911", j));
							couponObtainHistoryItem.setT554912(parser.getChildValue(e, "T554912", j));
							couponObtainHistoryItem.setT554913(parser.getChildValue(e, "T554913", j));
							couponObtainHistoryItem.setT554914(parser.getChildValue(e, "T554914", j));
							couponObtainHistoryItem.setT554915(parser.getChildValue(e, "T554915", j));
							couponObtainHistoryItem.setT554916(parser.getChildValue(e, "T554916", j));
							couponObtainHistoryItem.setT554917(parser.getChildValue(e, "T554917", j));
							couponObtainHistoryItem.setT554918(parser.getChildValue(e, "T554918", j));
							
							couponObtainHistoryItem.setT554922(parser.getChildValue(e, "T554922", j));

							couponObtainHistoryItem.setT554930(parser.getChildValue(e, "T554930", j));
							couponObtainHistoryItem.setT554931(parser.getChildValue(e, "T554931", j));

							couponObtainHistoryItem.setT554936(parser.getChildValue(e, "T554936", j));
							couponObtainHistoryItem.setT554937(parser.getChildValue(e, "T554937", j));
							couponObtainHistoryItem.setT554938(parser.getChildValue(e, "T554938", j));

							// One item is added per T5549 element, so a "00" reply with no T5549
							// children returns an empty list.
							couponObtainHistoryList.add(couponObtainHistoryItem);
						}
					}
				}
			}

			// When the reply has no TransXML element, responseCode is still null here. The equals
			// call then throws NullPointerException, and the -2 handler below reports it.
			if (!responseCode.equals("00")) {
				Intent tempbroadCaseIntent = new Intent();
				tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
				tempbroadCaseIntent.putExtra("ApiResponseCode", responseCode);
				tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", responseMessage);
				// With a context, the parsed list is still returned after the broadcast. Without
				// one, the result is null.
				if (c != null) {
					c.sendBroadcast(tempbroadCaseIntent);
				} else {
					return null;
				}
			}
			return couponObtainHistoryList;
		} catch (NullPointerException e) {
			// Each handler sends the same action with its own negative code (-2 here, then -10,
			// -11, -4 and -1) and a fixed message that ends with that code in brackets.
			e.printStackTrace();
			Intent tempbroadCaseIntent = new Intent();
			tempbroadCaseIntent.putExtra("ApiResponseCode", "-2");
			tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (c != null) {
				c.sendBroadcast(tempbroadCaseIntent);
			} else {
				return null;
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are IOException subtypes, so they
			// must stay above the IOException handler, and that handler above Exception; otherwise
			// Java rejects the later handlers as unreachable.
			e.printStackTrace();
			Intent tempbroadCaseIntent = new Intent();
			tempbroadCaseIntent.putExtra("ApiResponseCode", "-10");
			tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (c != null) {
				c.sendBroadcast(tempbroadCaseIntent);
			} else {
				return null;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent tempbroadCaseIntent = new Intent();
			tempbroadCaseIntent.putExtra("ApiResponseCode", "-11");
			tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (c != null) {
				c.sendBroadcast(tempbroadCaseIntent);
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Intent tempbroadCaseIntent = new Intent();
			tempbroadCaseIntent.putExtra("ApiResponseCode", "-4");
			tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (c != null) {
				c.sendBroadcast(tempbroadCaseIntent);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent tempbroadCaseIntent = new Intent();
			tempbroadCaseIntent.putExtra("ApiResponseCode", "-1");
			tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
			if (c != null) {
				c.sendBroadcast(tempbroadCaseIntent);
			} else {
				return null;
			}
		}

		// Reached only after a handler has broadcast to a non-null context, so every caught
		// exception ends in a null result.
		return null;
	}
}
