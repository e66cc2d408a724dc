/*
 * Fetches one card's redeem-usage history from the same SOAP service as RedeemObtainHistoryAsync
 * on a background thread, returning a list of RedeemUsageHistoryItem. doInBackground hands the
 * constructor's fields to checkRedeemUsageHistoryConnect, which sends code 200176 inside a
 * URL-encoded Trans payload, strips and decodes the reply, and turns each positional group of
 * T5567xx values into one item. Failures, either a non-"00" result or a caught exception, go out
 * as an API_RESPONSE_CODE_FAILED broadcast with a code and message when a Context exists.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.RedeemUsageHistoryItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RedeemUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem> >
{
	public Context context;
	/**
	 * responseCode is null until parsing sets it and ends as the code of the last TransXML
	 * element; errorMessage starts empty so the failure extras are never left unset by a reply
	 * without T3920.
	 */
	public String responseCode, errorMessage = "", cardNumber, institutionCode, requestCode, customerId;
	
	/**
	 * Captures everything the request needs; nothing is sent until the task executes.
	 */
	public RedeemUsageHistoryAsync(Context context, String cardNumber, String institutionCode, String requestCode, String customerId)
	{
		this.context = context;
		this.cardNumber = cardNumber;
		this.institutionCode = institutionCode;
		this.requestCode = requestCode;
		this.customerId = customerId;
	}
	
	/**
	 * Yields the item list (empty when no data arrived, and still returned after a non-00
	 * broadcast) or null when an exception occurred or there was no context to report a failure
	 * through.
	 */
	private ArrayList<RedeemUsageHistoryItem> checkRedeemUsageHistoryConnect(Context context, String cardNumber, String institutionCode, String requestCode, String customerId)
	{
		try
		{
			// Tags are concatenated in this fixed order into the Trans body; time, date and device
			// ID are read now, so each run carries fresh values.
			String f48Xml = ConnectData.xmlTag("0100", "0100") + 
			ConnectData.xmlTag("0200", cardNumber) +
			ConnectData.xmlTag("0232", institutionCode) + 
			ConnectData.xmlTag("0300", "200176") + 
			ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) + 
			ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
			ConnectData.xmlTag("1304", requestCode) + 
			ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
			ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID") +
			ConnectData.xmlTag("5509", "A") +
			ConnectData.xmlTag("5531", customerId);

			// URL-encoding keeps the inner Trans XML as plain text inside receiveData rather than
			// nested markup in the envelope.
			String soapXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
			+ URLEncoder.encode("<Trans>" + f48Xml + "</Trans>", "utf-8")
			+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			
			// The envelope is removed only if the server's text matches these strings exactly;
			// otherwise it remains in the string passed to the decoder and parser.
			String responseXML = HttpConnectUtils.HttpConnectAddSoap(soapXml)
					.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			String responseXmlDecode = URLDecoder.decode(responseXML, "utf-8");
			
			XMLParser mXMLParser = new XMLParser();
			Document doc = mXMLParser.getDomElement(responseXmlDecode);
			// Shared fields are overwritten per TransXML element, so after the loop they hold the
			// last element's result.
			NodeList nl = doc.getElementsByTagName("TransXML");

			// looping through responses
			ArrayList<RedeemUsageHistoryItem> items = new ArrayList<RedeemUsageHistoryItem>();
			for (int i = 0; i < nl.getLength(); i++) 
			{
				// creating new response object
				Element e = (Element) nl.item(i);

				String response = mXMLParser.getValue(e, "T3900");
				this.responseCode = response;

				// An absent or empty T3900 is turned into 96, which skips item parsing for that
				// element and leads to the failure broadcast if it is the last one.
				if(response == null || response.equals(""))
					this.responseCode = "96";

				String theErrorMsg = mXMLParser.getValue(e, "T3920");
				// An empty T3920 leaves errorMessage as it was.
				if(theErrorMsg != null && !theErrorMsg.equals(""))
				{
					this.errorMessage = theErrorMsg;
				}
	
				if(responseCode.equals("00"))	// 正常回來
				{
					// 沒Data就放棄
					NodeList theData = e.getElementsByTagName("T5567");
					// The item count comes from T5567 elements under the current TransXML element,
					// and each value is the j-th child under that element.
					if(theData.getLength() > 0)
					{
						// Example: with two T5567 elements, j = 0 reads the first T556701 to
						// T556710 children and j = 1 the second ones, so values of one record line
						// up by index.
						for(int j=0; j < theData.getLength(); j++)
						{
							RedeemUsageHistoryItem redeemUsageHistoryItem = new RedeemUsageHistoryItem();
							// 點數相關參數的格式是金額，所以要做格式化
							String T556701 = mXMLParser.getChildValue(e, "T556701", j);	// Start T556701
							// Null or empty values bypass formatting and are stored as read.
							if(T556701 != null && !T556701.equals("")){T556701 = StringParser.formatTheNumber(T556701);}
							redeemUsageHistoryItem.setT556701(T556701);

							String T556702 = mXMLParser.getChildValue(e, "T556702", j);	// Start T556702
							redeemUsageHistoryItem.setT556702(T556702);

							String T556703 = mXMLParser.getChildValue(e, "T556703", j);	// Start T556703
							redeemUsageHistoryItem.setT556703(T556703);

							String T556704 = mXMLParser.getChildValue(e, "T556704", j);	// Start T556704
							redeemUsageHistoryItem.setT556704(T556704);

							String T556705 = mXMLParser.getChildValue(e, "T556705", j);	// Start T556705
							redeemUsageHistoryItem.setT556705(T556705);

							String T556706 = mXMLParser.getChildValue(e, "T556706", j);	// Start T556706
							redeemUsageHistoryItem.setT556706(T556706);

							// 點數相關參數的格式是金額，所以要做格式化
							String T556707 = mXMLParser.getChildValue(e, "T556707", j);	// Start T556707
							if(T556707 != null && !T556707.equals("")){T556707 = StringParser.formatTheNumber(T556707);}
							redeemUsageHistoryItem.setT556707(T556707);

							// 點數相關參數的格式是金額，所以要做格式化
							String T556708 = mXMLParser.getChildValue(e, "T556708", j);	// Start T556708
							if(T556708 != null && !T556708.equals("")){T556708 = StringParser.formatTheNumber(T556708);}
							redeemUsageHistoryItem.setT556708(T556708);

							// 點數相關參數的格式是金額，所以要做格式化
							String T556709 = mXMLParser.getChildValue(e, "T556709", j);	// Start T556709
							if(T556709 != null && !T556709.equals("")){T556709 = StringParser.formatTheNumber(T556709);}
							redeemUsageHistoryItem.setT556709(T556709);
							
							// Usage items stop at T556710; only the obtain-history task also reads
							// T556720.
							String T556710 = mXMLParser.getChildValue(e, "T556710", j);	// Start T556710
							redeemUsageHistoryItem.setT556710(T556710);
							
							items.add(redeemUsageHistoryItem);
						}
					}
				}
			}

			// Decided by the last element's code only; when it is not 00 and a context exists, the
			// broadcast is sent and the collected list is still returned.
			if(!responseCode.equals("00"))
			{
				Intent broadCastIntent = new Intent();
				
				broadCastIntent.setAction("API_RESPONSE_CODE_FAILED");
				broadCastIntent.putExtra("ApiResponseCode", responseCode);
				broadCastIntent.putExtra("ApiResponseErrorMsg", errorMessage);
				
				// A missing Context means no broadcast is possible, so null is returned instead.
				if(context == null)
					return null;
				else
					context.sendBroadcast(broadCastIntent);
			}
			
			return items;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			
			Intent broadCastIntent = new Intent();
			broadCastIntent.putExtra("ApiResponseCode", "-2");
			broadCastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			broadCastIntent.setAction("API_RESPONSE_CODE_FAILED");
			
			if(context == null)
				return null;
			else
				context.sendBroadcast(broadCastIntent);
		}
		catch(ClientProtocolException e)
		{
			e.printStackTrace();
			
			Intent broadCastIntent = new Intent();
			broadCastIntent.putExtra("ApiResponseCode", "-10");
			broadCastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			broadCastIntent.setAction("API_RESPONSE_CODE_FAILED");
			
			if(context == null)
				return null;
			else
				context.sendBroadcast(broadCastIntent);
		}
		catch(SocketTimeoutException e)
		{
			e.printStackTrace();
			
			Intent broadCastIntent = new Intent();
			broadCastIntent.putExtra("ApiResponseCode", "-11");
			broadCastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			broadCastIntent.setAction("API_RESPONSE_CODE_FAILED");
			
			if(context == null)
				return null;
			else
				context.sendBroadcast(broadCastIntent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			
			Intent broadCastIntent = new Intent();
			broadCastIntent.putExtra("ApiResponseCode", "-4");
			broadCastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			broadCastIntent.setAction("API_RESPONSE_CODE_FAILED");
			
			if(context == null)
				return null;
			else
				context.sendBroadcast(broadCastIntent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			Intent broadCastIntent = new Intent();
			broadCastIntent.putExtra("ApiResponseCode", "-1");
			broadCastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			broadCastIntent.setAction("API_RESPONSE_CODE_FAILED");
			
			if(context == null)
				return null;
			else
				context.sendBroadcast(broadCastIntent);
		}
		
		// Only handlers reach this line, so with a non-null context a null result always follows a
		// failure broadcast.
		return null;
	}

	@Override
	public ArrayList<RedeemUsageHistoryItem> doInBackground(String... arg0) 
	{
		// arg0 is unused; the task runs entirely from constructor values.
		return checkRedeemUsageHistoryConnect(context, cardNumber, institutionCode, requestCode, customerId);
	}

}
