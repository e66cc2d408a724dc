/*
 * Registers a receipt number for the card on a background thread and reports the outcome by
 * broadcast. The transaction is built, SOAP-wrapped, decoded and parsed the same way as the
 * parking check, and the bonus points awarded are summed from the reply. doInBackground only
 * stores results in fields, and onPostExecute then sends RECEIPT_UPDATE_RESULT with the code,
 * error text, receipt number and points. The requestFailed flag links the two steps: a caught
 * exception sends API_RESPONSE_CODE_FAILED and leaves the flag set, so onPostExecute sends
 * nothing.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//發票明細登錄使用
public class ReceiptDetailUpdateAsync extends AsyncTask<String, Void, Void> {
	private Context mContext;
	private String cardNumber, logonPassword, receiptNumber;
	private String errorMsg = "";
	/**
	 * Taken from T3900 of the last parsed node, and left null when the reply has no TransXML node.
	 */
	private String resultCode;

	/**
	 * Sent as the ReceiptScanGainPoint extra, and stays "0" unless parsing finishes.
	 */
	private String gainPoint_String = "0";
	/**
	 * True from the start of the request until parsing succeeds, so after any failure it stays
	 * true.
	 */
	private boolean requestFailed = false;

	/**
	 * 發票明細登錄連線
	 *
	 * @param Context
	 * @param cardNumber
	 * @param logonPassword
	 * @param receiptNumber
	 */
	public ReceiptDetailUpdateAsync(Context Context, String cardNumber, String logonPassword, String receiptNumber) {
		super();
		this.mContext = Context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.receiptNumber = receiptNumber;
	}

	@Override
	public Void doInBackground(String... params) {
		// All outcomes are kept in fields rather than returned, and onPostExecute reads them on
		// the main thread.
		receiptDetailUpdateConnect(mContext, cardNumber, logonPassword, receiptNumber);
		return null;
	}

	/**
	 * Broadcasts RECEIPT_UPDATE_RESULT unless a catch below has already sent
	 * API_RESPONSE_CODE_FAILED. If no T3900 was read, the code is sent as "96".
	 */
	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (requestFailed) return;
		if (resultCode == null || resultCode.equals("")) {
			resultCode = "96";
		}
		Intent intent = new Intent();
		intent.putExtra("ApiResponseCode", resultCode);
		intent.putExtra("ApiResponseErrorMsg", errorMsg);

		intent.putExtra("ReceiptScanResult", receiptNumber);

		intent.putExtra("ReceiptScanGainPoint", gainPoint_String);

		intent.setAction("RECEIPT_UPDATE_RESULT");
		// With no context the result is dropped without any broadcast.
		if(mContext == null){
      return;
    }
    mContext.sendBroadcast(intent);
	}

	/**
	 * 以HTTP Post送出電文(SOAP)，再解析回傳結果，計算獲得點數
	 */
	private void receiptDetailUpdateConnect(Context Context, String cardNumber, String logonPassword, String receiptNumber) {
		// The flag is set before any work, so every exit through a catch, including the early
		// return when Context is null, leaves it true. Only the line after the parse loop clears
		// it.
		this.requestFailed = true;
		try {
			//組XML(設定參數) start
			//交易代碼
			final String tranCode = "704371";
			String transmissionStr = "<Trans>";

			//電文資料起始
			transmissionStr += ConnectData.xmlTag("0100", "0300");
			transmissionStr += ConnectData.xmlTag("0200", cardNumber);
			transmissionStr += ConnectData.xmlTag("0232", logonPassword);
			transmissionStr += ConnectData.xmlTag("0300", tranCode);
			transmissionStr += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			transmissionStr += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			// The device id needs a Context. A null one fails inside ConnectData or later and ends
			// in a catch, so no request result is recorded.
			transmissionStr += ConnectData.xmlTag("4100", ConnectData.getUDID(Context));
			transmissionStr += ConnectData.xmlTag("4200", "90291319");
			// Compared with the parking check, this request sends 0100 as "0300", adds a 4221 tag
			// and carries the receipt number in 5546.
			transmissionStr += ConnectData.xmlTag("4221", "APP");
			transmissionStr += ConnectData.xmlTag("5509", "A");
			transmissionStr += ConnectData.xmlTag("5546", receiptNumber);

			//電文資料結束
			transmissionStr += "</Trans>";
			//組XML end

			//包成SOAP電文送出，並去除回傳的SOAP外殼
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
					+ URLEncoder.encode(transmissionStr, "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			String response = HttpConnectUtils.HttpConnectAddSoap(soapRequest)
					.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			String result = URLDecoder.decode(response, "utf-8");

			//解析XML字串
			XMLParser xmlparser = new XMLParser();
			Document doc = xmlparser.getDomElement(result);		//傳入xml
			NodeList nl = doc.getElementsByTagName("TransXML");

			int gainPoint_int = 0;

			// resultCode is overwritten on each TransXML node, so the last node's code is the one
			// broadcast. With no nodes it stays null and onPostExecute sends "96".
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				//T3900回應代號，00代表成功
				resultCode = xmlparser.getValue(e, "T3900");
				//T3920回應錯誤訊息
				String T3920 = xmlparser.getValue(e, "T3920");

				//回應訊息錯誤(有發生錯誤才秀出來)
				if (T3920 != null && !T3920.equals("")) {
					errorMsg = T3920;
				}

				// Points are summed only from nodes whose code is "00".
				if (resultCode != null && resultCode.equals("00")) {
					//取T5532 中 T553207 為點數交易代號，"70"為紅利點數，T553202為交易點數
					NodeList T5532_List = e.getElementsByTagName("T5532");
					if (T5532_List.getLength() > 0) {
						for (int i_T5532 = 0; i_T5532 < T5532_List.getLength(); i_T5532++) {
							// The same index i_T5532 is used for both lookups, which pairs each
							// T553207 with its T553202 by position.
							String T553207 = xmlparser.getChildValue(e, "T553207", i_T5532);
							if (T553207 != null && T553207.equals("70")) {
								String T553202 = xmlparser.getChildValue(e, "T553202", i_T5532);
								// Only values of three or more characters go through
								// formatTheNumber, and shorter ones are parsed as they are. For
								// example, two entries with T553207 "70" and T553202 "5" and "12"
								// add up to 17, while an entry with any other code adds nothing.
								if (T553202.length() >= 3) {
									T553202 = StringParser.formatTheNumber(T553202);
								}
								// A null T553202 throws NullPointerException at the length check
								// (code -2), and a non-numeric value throws NumberFormatException,
								// caught as -1. Either way no points are recorded.
								gainPoint_int += Integer.valueOf(T553202);
							}
						}
					}
				}
			}
			// Reached only after the whole loop succeeds, so the points string and the cleared
			// flag are always updated together.
			gainPoint_String = String.valueOf(gainPoint_int);
			this.requestFailed = false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(Context == null){
        return;
      }
      Context.sendBroadcast(intent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(Context == null){
        return;
      }
      Context.sendBroadcast(intent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(Context == null){
        return;
      }
      Context.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(Context == null){
        return;
      }
      Context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(Context == null){
        return;
      }
      Context.sendBroadcast(intent);
		}
	}


}
