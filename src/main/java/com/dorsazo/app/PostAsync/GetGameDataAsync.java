/*
 * Fetches a list of game entries for a card through a SOAP call on a background thread and returns
 * them as GameItem objects. doInBackground passes the constructor's context, card number and
 * password to getRestaurantDataConnect. That method builds a tagged request, URL-encodes it into a
 * SOAP envelope and posts it, then strips and URL-decodes the reply and parses it into a DOM. Each
 * TransXML element updates the public responseCode and errorMsg fields, and a "00" code turns
 * T55B6 entries into GameItems. A non-"00" code or any caught exception is reported through an
 * API_RESPONSE_CODE_FAILED broadcast instead of being thrown.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.GameItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetGameDataAsync extends AsyncTask<String, Void, ArrayList<GameItem>> {

	/**
	 * Set during parsing from the T3900 value of the last TransXML element, and null until a
	 * response has been parsed.
	 */
	public String responseCode;
	/**
	 * Holds the last non-empty T3920 text. An empty T3920 leaves an earlier message in place, and
	 * the field stays "" when no message arrives.
	 */
	public String errorMsg = "";
	public Context context;

	public String cardNumber;
	public String logonPassword;

	/**
	 * Only stores the arguments. Nothing is sent until the task executes, when doInBackground
	 * reads these fields.
	 */
	public GetGameDataAsync(Context context, String cardNumber,
			String logonPassword) {
		this.context = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
	}

	/**
	 * Returns the parsed list, which may be empty, when the exchange completes. Returns null when
	 * an exception is caught, or when a failure code arrives while context is null.
	 */
	private ArrayList<GameItem> getRestaurantDataConnect(Context context,
			String cardNumber, String logonPassword) {

		try {
			StringBuilder inputXmlTag = new StringBuilder();

			// Each request field is a ConnectData.xmlTag pair of tag code and value. The fixed
			// values are sent as written, and the time, date and device id are filled in on every
			// call.
			inputXmlTag.append(ConnectData.xmlTag("0100", "0200"));
			inputXmlTag.append(ConnectData.xmlTag("0200", cardNumber));
			inputXmlTag.append(ConnectData.xmlTag("0232", logonPassword));
			inputXmlTag.append(ConnectData.xmlTag("0300", "279200"));
			inputXmlTag.append(ConnectData.xmlTag("1200",
					ConnectData.getCurrentTimeString()));
			inputXmlTag.append(ConnectData.xmlTag("1300",
					ConnectData.getCurrentDateString()));
			inputXmlTag
					.append(ConnectData.xmlTag("4100", ConnectData.getUDID(context)));
			inputXmlTag.append(ConnectData.xmlTag("4200", "90291319"));
			inputXmlTag.append(ConnectData.xmlTag("5509", "A"));

			// The Trans payload is URL-encoded before it goes into receiveData, so its angle
			// brackets travel as text inside the SOAP XML and are not read as elements.
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posservice.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + inputXmlTag.toString() + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			// Strip the SOAP envelope around the result
			String responseBodyXml = HttpConnectUtils
					.HttpConnectAddSoap(soapRequest)
					.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posservice.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

			// The replace calls above match the envelope text literally, so a reply whose envelope
			// differs even in attribute order keeps that envelope. Decoding reverses the
			// URL-encoding of the result, and URLDecoder also turns every '+' into a space.
			String responseBodyXml_UTF8 = URLDecoder.decode(responseBodyXml,
					"utf-8");

			// Process XML
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(responseBodyXml_UTF8); // getting
																		// DOM
																		// element
			NodeList transXml_Nodes = doc.getElementsByTagName("TransXML");

			ArrayList<GameItem> getGameItemList = new ArrayList<GameItem>();

			// The loop visits every TransXML element, so responseCode and errorMsg end up with the
			// values from the last one.
			for (int i = 0; i < transXml_Nodes.getLength(); i++) {
				Element e = (Element) transXml_Nodes.item(i);

				responseCode = parser.getValue(e, "T3900");
				String errMsg = parser.getValue(e, "T3920");

				if (errMsg != null && !errMsg.equals("")){
					this.errorMsg = errMsg;
				}
				
				if (responseCode.equals("00")) {
					if (parser.getValue(e, "T3900").equals("00")) {
						// The T55B6 count is taken over the whole document, not just e, and each
						// index is passed together with e to getChildValue.
						NodeList t55B6_Nodes = doc.getElementsByTagName("T55B6");
						if (t55B6_Nodes.getLength() > 0) {
							for (int t55B6_node_count = 0; t55B6_node_count < t55B6_Nodes
									.getLength(); t55B6_node_count++) {
								
								GameItem gameItem = new GameItem();
								
								String T55B601 = parser.getChildValue(e,"T55B601", t55B6_node_count);
								String T55B602 = parser.getChildValue(e,"T55B602", t55B6_node_count);
								String T55B603 = parser.getChildValue(e,"T55B603", t55B6_node_count);
								String T55B604 = parser.getChildValue(e,"T55B604", t55B6_node_count);
								String T55B605 = parser.getChildValue(e,"T55B605", t55B6_node_count);
								String T55B606 = parser.getChildValue(e,"T55B606", t55B6_node_count);
								String T55B607 = parser.getChildValue(e,"T55B607", t55B6_node_count);
								String T55B608 = parser.getChildValue(e,"T55B608", t55B6_node_count);
								
								T55B601 = StringCheck.checkStringNotNull(T55B601);
								T55B602 = StringCheck.checkStringNotNull(T55B602);
								T55B603 = StringCheck.checkStringNotNull(T55B603);
								T55B604 = StringCheck.checkStringNotNull(T55B604);
								T55B605 = StringCheck.checkStringNotNull(T55B605);
								T55B606 = StringCheck.checkStringNotNull(T55B606);
								T55B607 = StringCheck.checkStringNotNull(T55B607);
								T55B608 = StringCheck.checkStringNotNull(T55B608);
							
								gameItem.setT55B601(T55B601);
								gameItem.setT55B602(T55B602);
								gameItem.setT55B603(T55B603);
								gameItem.setT55B604(T55B604);
								gameItem.setT55B605(T55B605);
								gameItem.setT55B606(T55B606);
								gameItem.setT55B607(T55B607);
								gameItem.setT55B608(T55B608);
								
								getGameItemList.add(gameItem);
							}
						}
					}
				}
			}

			// Only failures broadcast here. A "00" result reaches the caller only through the
			// returned list, and a failure with a null context returns null instead of the list.
			if (!responseCode.equals("00")) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				if (context == null) {
					return null;
				}
				context.sendBroadcast(intent);
			}

			return getGameItemList;

		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		}

		// Reached only after one of the catch branches has run.
		return null;
	}

	/**
	 * params is ignored. AsyncTask passes the returned list to onPostExecute on the main thread.
	 */
	@Override
	public ArrayList<GameItem> doInBackground(String... params) {
		return getRestaurantDataConnect(this.context, this.cardNumber,
				this.logonPassword);
	}

}
