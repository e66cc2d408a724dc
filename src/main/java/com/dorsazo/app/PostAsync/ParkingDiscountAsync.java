/*
 * Checks a parking discount on a background thread and returns the parsed result as a
 * ParkingInfoItem. It builds a tagged transaction from the card number, password, device id and
 * current date and time, URL-encodes it into a SOAP request and sends it. It then strips the fixed
 * SOAP wrapper from the reply, URL-decodes it and reads the TransXML elements. A non-"00" response
 * code or any caught exception is reported by an API_RESPONSE_CODE_FAILED broadcast with
 * ApiResponseCode and ApiResponseErrorMsg extras, and an exception makes the result null.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.ParkingInfoItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//抵用券核對使用
public class ParkingDiscountAsync extends AsyncTask<String, Void, ParkingInfoItem> {
	private Context mContext;
	private String cardNumber, logonPassword;
	/**
	 * errorMsg starts empty so the failure broadcast never carries null. responseCode is written
	 * by each parsed node and read again after the loop.
	 */
	private String errorMsg = "", responseCode;


	/**
	 * 抵用券核對
	 *
	 * @param context
	 * @param cardNumber
	 * @param logonPassword
	 */
	public ParkingDiscountAsync(Context context, String cardNumber, String logonPassword) {
		super();
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
	}

	@Override
	public ParkingInfoItem doInBackground(String... params) {
		// Runs on the worker thread, and every input comes from the constructor fields.
		return parkingDiscountConnect(mContext, cardNumber, logonPassword);
	}

	/**
	 * 以HTTP Post送出電文(SOAP)，再解析回傳結果
	 */
	private ParkingInfoItem parkingDiscountConnect(Context context, String cardNumber, String logonPassword) {
		// Returned as is at the end, but every catch path returns null instead.
		ParkingInfoItem itemInfo = null;
		XMLParser xmlparser = null;
		try {

			//組XML(設定參數) start
			//交易代碼
			final String tranCode = "274103";
			// Tags are appended in the order shown, and the values come straight from the
			// constructor arguments and the ConnectData helpers.
			String transmissionStr = "<Trans>";

			//電文資料起始
			transmissionStr += ConnectData.xmlTag("0100", "0100");

			transmissionStr += ConnectData.xmlTag("0200", cardNumber);
			transmissionStr += ConnectData.xmlTag("0232", logonPassword);
			transmissionStr += ConnectData.xmlTag("0300", tranCode);
			transmissionStr += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			transmissionStr += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());

			transmissionStr += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			transmissionStr += ConnectData.xmlTag("4200", "90291319");
			transmissionStr += ConnectData.xmlTag("5509", "A");
			//電文資料結束
			transmissionStr += "</Trans>";
			//組XML end

			//包成SOAP電文送出，並去除回傳的SOAP外殼
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
					+ URLEncoder.encode(transmissionStr, "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// The replace calls only remove the wrapper when the reply matches these literals
			// exactly, down to attribute order. Otherwise the wrapper text is left in place and
			// goes on to URLDecoder and the parser.
			String response = HttpConnectUtils.HttpConnectAddSoap(soapRequest)
					.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			// The result payload is URL-encoded, matching the URLEncoder step used on the request.
			String result = URLDecoder.decode(response, "utf-8");

			//解析XML字串
			xmlparser = new XMLParser();
			Document doc = xmlparser.getDomElement(result);
			NodeList nl = doc.getElementsByTagName("TransXML");

			itemInfo = new ParkingInfoItem();

			// With several TransXML nodes each pass overwrites responseCode and the item's fields,
			// so the last node decides. With none, responseCode stays null.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				//T0461停車場已折抵時數
				String T0461 = xmlparser.getValue(e, "T0461");
				//T0468本次折抵時數
				String T0468 = xmlparser.getValue(e, "T0468");
				//T0469本次所需點數
				String T0469 = xmlparser.getValue(e, "T0469");
				//T0470剩餘點數(不含本次折抵)
				String T0470 = xmlparser.getValue(e, "T0470");
				//T3900回應代號
				responseCode = xmlparser.getValue(e, "T3900");
				//T3920回應訊息錯誤
				String T3920 = xmlparser.getValue(e, "T3920");

				// Fields are set only under a "00" code. Empty hour values (T0461, T0468) become
				// "0", empty point values (T0469, T0470) stay empty strings, and non-empty values
				// go through StringParser.formatTheNumber.
				if (responseCode != null && responseCode.equals("00")) {
					if (T0461 == null || T0461.equals("")) {
						T0461 = "0";
					} else {
						T0461 = StringParser.formatTheNumber(T0461);
					}
					itemInfo.setT0461(T0461);

					if (T0468 == null || T0468.equals("")) {
						T0468 = "0";
					} else {
						T0468 = StringParser.formatTheNumber(T0468);
					}
					itemInfo.setT0468(T0468);

					if (T0469 == null || T0469.equals("")) {
						T0469 = "";
					} else {
						T0469 = StringParser.formatTheNumber(T0469);
					}
					itemInfo.setT0469(T0469);

					if (T0470 == null || T0470.equals("")) {
						T0470 = "";
					} else {
						T0470 = StringParser.formatTheNumber(T0470);
					}
					itemInfo.setT0470(T0470);

				}

				//回應訊息錯誤(有發生錯誤才秀出來)
				if (T3920 != null && !T3920.equals("")) {
					errorMsg = T3920;
				}
			}

			// A null responseCode throws NullPointerException here, which the catch below reports
			// as code -2. On a non-"00" code the broadcast is sent and the item is still returned,
			// with no fields set.
			if (!responseCode.equals("00")) {
				Intent intent = new Intent();
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("ApiResponseCode", responseCode);
				intent.putExtra("ApiResponseErrorMsg", errorMsg);

				// Without a context no broadcast can be sent, so null is returned instead of the
				// item.
				if(context == null){
          return null;
        }
        context.sendBroadcast(intent);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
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
			if(context == null){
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
			if(context == null){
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
			if(context == null){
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
			if(context == null){
        return null;
      }
      context.sendBroadcast(intent);
			return null;
		}
		return itemInfo;
	}
}
