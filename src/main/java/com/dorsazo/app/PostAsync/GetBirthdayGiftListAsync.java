/*
 * Fetches a card holder's birthday gift list from a SOAP service on a background thread.
 * doInBackground passes the constructor's stored values to getBirthdayGiftListConnect. That method
 * builds a tagged XML request, URL-encodes it into a SOAP envelope, posts it, then unwraps and
 * decodes the reply. A success reply becomes a list of BirthdayItem and also updates the static
 * CountItem counters and GlobalData.birthdayCouponCount. Every failure sends an
 * "API_RESPONSE_CODE_FAILED" broadcast with a code and a message, and returns null, so a null
 * result always means failure.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.BirthdayItem;
import com.dorsazo.app.InfoItem.CountItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetBirthdayGiftListAsync extends AsyncTask<String, Void, ArrayList> {

	/**
	 * Context used to read the device id and to send failure broadcasts; when it is null, failures
	 * return null without broadcasting.
	 */
	private Context mContext;
	/**
	 * The two count strings are sent back to the server as the 559601/559603 pair, but only when
	 * both are non-empty.
	 */
	private String cardNumber, logonPassword,total_count_s,received_count_s;

	/**
	 * Only stores the values; no request is made until the task is executed.
	 */
	public GetBirthdayGiftListAsync(Context context, String cardNumber_gw,
			String logonPassword_gw,String t559601,String t559603) {
		mContext = context;
		cardNumber = cardNumber_gw;
		logonPassword = logonPassword_gw;
		total_count_s=t559601;
		received_count_s=t559603;
	}

	/**
	 * Holds the last non-empty T3920 text from the reply and goes out as the message of failure
	 * broadcasts; stays empty if the server sent none.
	 */
	private String errorMsg = "";
	
	/**
	 * Returns the parsed list only from a TransXML entry whose T3900 is "00"; every other path
	 * returns null.
	 */
	private ArrayList<BirthdayItem> getBirthdayGiftListConnect(Context context,
			String account, String logonPW,String t559601,String t559603) {
		try {
			final String timeTime = ConnectData.getCurrentTimeString();
			final String dateTime = ConnectData.getCurrentDateString();

			String xmlString = ConnectData.xmlTag("0100", "0100")
					+ ConnectData.xmlTag("0200", account)
					+ ConnectData.xmlTag("0232", logonPW)
					+ ConnectData.xmlTag("0300", "249170")
					+ ConnectData.xmlTag("1200", timeTime)
					+ ConnectData.xmlTag("1300", dateTime)
					+ ConnectData.xmlTag("4100",
							ConnectData.getUDID(context))
					+ ConnectData
							.xmlTag("4200", "90291319")
					+ ConnectData.xmlTag("4221", "APP")
					+ ConnectData.xmlTag("5509", "A");
					// A null count string throws NullPointerException here, which the outer
					// handler reports as code -2.
					if(!t559601.equals("") && !t559603.equals("")){
						xmlString = xmlString+ ConnectData.xmlTag("5596",
								ConnectData.xmlTag("559601", t559601) + 
								ConnectData.xmlTag("559603", t559603));
					}
				

			// The tags are wrapped in a Trans root before encoding, so the server receives a
			// single XML document.
			xmlString = "<Trans>" + xmlString + "</Trans>";

			// URL-encoding makes the whole request plain text inside receiveData, so its angle
			// brackets cannot break the SOAP envelope; the reply is decoded the same way below.
			xmlString = URLEncoder.encode(xmlString, "utf-8");

			String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
					+ xmlString
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			soap = HttpConnectUtils.HttpConnectAddSoap(soap);
			// Strip the SOAP response envelope before decoding
			soap = soap.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// Decoding must come after the envelope is stripped, because the envelope text matched
			// above is the raw, still-encoded form.
			soap = URLDecoder.decode(soap, "utf-8");

			XMLParser xmlParser = new XMLParser();
			// getElementsByTagName searches all descendants, so TransXML elements nested at any
			// depth are included.
			NodeList transXmlList = xmlParser.getDomElement(soap).getElementsByTagName("TransXML");

			ArrayList<BirthdayItem> birthdayItemList = new ArrayList<BirthdayItem>();

			// Entries are handled in document order, and the first one with code "00" ends the
			// method.
			for (int i = 0; i < transXmlList.getLength(); i++) {
				Element transLog = (Element) transXmlList.item(i);
				String t3900 = xmlParser.getValue(transLog, "T3900");
				
				try {
					// "00" is the only code treated as success.
					if (t3900 != null && t3900.equals("00")) {
						NodeList firstCostomerList = transLog
								.getElementsByTagName("T5549");

						if (firstCostomerList.getLength() > 0) {
							// Each field is read from the first occurrence of its child tag inside
							// the k-th T5549 entry, so a missing tag never shifts other entries' fields.
							for (int k = 0; k < firstCostomerList.getLength(); k++) {
								Element Element5549 = (Element) firstCostomerList.item(k);
								int j = 0;

								String T554901 = xmlParser.getChildValue(
										Element5549, "T554901", j);
								String T554902 = xmlParser.getChildValue(
										Element5549, "T554902", j);
								String T554903 = xmlParser.getChildValue(
										Element5549, "T554903", j);
								String T554904 = xmlParser.getChildValue(
										Element5549, "T554904", j);
								String T554905 = xmlParser.getChildValue(
										Element5549, "T554905", j);
								String T554906 = xmlParser.getChildValue(
										Element5549, "T554906", j);
								String T554907 = xmlParser.getChildValue(
										Element5549, "T554907", j);
								String T554908 = xmlParser.getChildValue(
										Element5549, "T554908", j);
								String T554909 = xmlParser.getChildValue(
										Element5549, "T554909", j);
								String T554910 = xmlParser.getChildValue(
										Element5549, "T554910", j);
								String T554911 = xmlParser.getChildValue(
										Element5549, "T554911", j);
								String T554912 = xmlParser.getChildValue(
										Element5549, "T554912", j);
								String T554913 = xmlParser.getChildValue(
										Element5549, "T554913", j);
								String T554914 = xmlParser.getChildValue(
										Element5549, "T554914", j);
								String T554915 = xmlParser.getChildValue(
										Element5549, "T554915", j);
								String T554916 = xmlParser.getChildValue(
										Element5549, "T554916", j);
								String T554917 = xmlParser.getChildValue(
										Element5549, "T554917", j);
								String T554918 = xmlParser.getChildValue(
										Element5549, "T554918", j);
								String T554922 = xmlParser.getChildValue(
										Element5549, "T554922", j);
								String T554930 = xmlParser.getChildValue(
										Element5549, "T554930", j);
								String T554931 = xmlParser.getChildValue(
										Element5549, "T554931", j);
								String T554936 = xmlParser.getChildValue(
										Element5549, "T554936", j);
								String T554937 = xmlParser.getChildValue(
										Element5549, "T554937", j);

								BirthdayItem sItem = new BirthdayItem();
								sItem.setT554901(T554901);
								sItem.setT554902(T554902);
								sItem.setT554903(T554903);
								sItem.setT554904(T554904);
								sItem.setT554905(T554905);
								sItem.setT554906(T554906);
								sItem.setT554907(T554907);
								sItem.setT554908(T554908);
								sItem.setT554909(T554909);
								sItem.setT554910(T554910);
								sItem.setT554911(T554911);
								sItem.setT554912(T554912);
								sItem.setT554913(T554913);
								sItem.setT554914(T554914);
								sItem.setT554915(T554915);
								sItem.setT554916(T554916);
								sItem.setT554917(T554917);
								sItem.setT554918(T554918);
								sItem.setT554922(T554922);
								sItem.setT554930(T554930);
								sItem.setT554931(T554931);
								sItem.setT554936(T554936);
								sItem.setT554937(T554937);

								birthdayItemList.add(sItem);
							}
						}
						
						// Each matching element overwrites the same static CountItem fields, so
						// with several T5596 blocks the values from the last one remain.
						NodeList countList = transLog
								.getElementsByTagName("T5596");
						
						if(countList.getLength()>0){							
						for (int g = 0; g < countList.getLength(); g++) {							
							 String T559601 = xmlParser.getChildValue(transLog,"T559601", g);
							 String T559602 = xmlParser.getChildValue(transLog,"T559602", g);
							 String T559603 = xmlParser.getChildValue(transLog,"T559603", g);
							 String T559604 = xmlParser.getChildValue(transLog,"T559604", g);
							
							 // When StringCheck.checkIsNumber rejects the text, the count falls
							 // back to 0. For example, "12" gives 12, while an empty or
							 // non-numeric value gives 0.
							 int totalCount = StringCheck.checkIsNumber(T559601)?Integer.valueOf(T559601):0;
							 int sentCount = StringCheck.checkIsNumber(T559602)?Integer.valueOf(T559602):0;
							 int receivedCount = StringCheck.checkIsNumber(T559603)?Integer.valueOf(T559603):0;
							 int recordCount = StringCheck.checkIsNumber(T559604)?Integer.valueOf(T559604):0;
							 
							 CountItem.setTotal_count(totalCount);
							 CountItem.setSent_count(sentCount);
							 CountItem.setReceived_count(receivedCount);
							 CountItem.setRecord_count(recordCount);
						   }
						 }	
						
						// Equals the number of items just added; for example, three T5549 entries
						// give three items and a count of 3. If there are none, it is 0 and an
						// empty list is returned.
						GlobalData.birthdayCouponCount=firstCostomerList.getLength();
						return birthdayItemList;
					} else {
						// A missing or blank code is replaced with "96", so the failure broadcast
						// still carries a code.
						if (t3900 == null || t3900.equals("")) {
							t3900 = "96";
						}
					}

					// Only a non-empty T3920 replaces errorMsg, so a message from an earlier entry
					// is kept if a later one has none.
					String errorLine = xmlParser.getValue(transLog, "T3920");
					if (errorLine != null && !errorLine.equals("")) {
						errorMsg = errorLine;
					}

					// Reached only for non-"00" codes, so a broadcast goes out for each failing
					// entry and the loop moves on to the next one.
					if (!t3900.equals("00")) {
						Intent intent = new Intent();
						intent.setAction("API_RESPONSE_CODE_FAILED");
						intent.putExtra("ApiResponseCode", t3900);
						intent.putExtra("ApiResponseErrorMsg", errorMsg);
						// Without a context, processing stops at the first failing entry.
						if (context == null) {
							return null;
						}
						context.sendBroadcast(intent);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					Intent intent = new Intent();
					intent.putExtra("ApiResponseCode", "-2");
					intent.putExtra("ApiResponseErrorMsg",
							"網路發生錯誤，請稍後再試。(-2)");
					intent.setAction("API_RESPONSE_CODE_FAILED");
					if (context == null) {
						return null;
					}
					context.sendBroadcast(intent);
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					Intent intent = new Intent();
					intent.putExtra("ApiResponseCode", "-1");
					intent.putExtra("ApiResponseErrorMsg",
							"網路發生錯誤，請稍後再試。(-1)");
					intent.setAction("API_RESPONSE_CODE_FAILED");
					if (context == null) {
						return null;
					}
					context.sendBroadcast(intent);
					return null;
				}
			}

			// An empty reply with no TransXML elements is reported as code 96; errorMsg is still
			// empty at this point because no entry was read.
			if (transXmlList.getLength() == 0 && context != null) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", "96");
				intent.putExtra("ApiResponseErrorMsg", errorMsg);
				context.sendBroadcast(intent);
			}
			return null;

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context == null) {
				return null;
			}
			context.sendBroadcast(intent);
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList doInBackground(String... URL) {
		return getBirthdayGiftListConnect(mContext, cardNumber, logonPassword, total_count_s, received_count_s);
	}
}
