/*
 * Sends a list of strings for a card number to a SOAP service on a background thread and
 * broadcasts the server's answer. doInBackground builds a <Trans> document from fixed ConnectData
 * tags plus one nested 5562/556201 tag per list entry. It URL-encodes that document into a SOAP
 * receiveData element and posts it via HttpConnectUtils. The decoded reply's T3900 and T3920
 * values are stored in the responseCode and errorMsg fields, which onPostExecute then sends on the
 * UI thread as GET_READ_MESSAGE_ARRAY_RESULT. Exceptions are broadcast at once from the worker
 * thread as API_RESPONSE_CODE_FAILED instead.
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
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SendMessageReadTagArrayAsync extends AsyncTask<String, Void, Void> {

	private Context mContext;
	private String cardNumber;
	private ArrayList<String> readTagMessageArray;
	/**
	 * Written on the worker thread and read in onPostExecute; it stays null after an exception or
	 * a reply with no TransXML element.
	 */
	private String responseCode;
	private String errorMsg = "";
	
	public SendMessageReadTagArrayAsync(Context context, String cardNumber, ArrayList<String> readTagMessageArray){
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.readTagMessageArray = readTagMessageArray;
	}
	
	@Override
	public Void doInBackground(String... params) {
		// Nothing is returned; results reach onPostExecute through the responseCode and errorMsg
		// fields.
		sendMessageReadTagArratConnect(mContext, cardNumber, readTagMessageArray);  
		return null;
	}

	
	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		Intent intent = new Intent();
		intent.setAction("GET_READ_MESSAGE_ARRAY_RESULT");
		intent.putExtra("ApiResponseCode", responseCode);
		intent.putExtra("ApiResponseErrorMsg", errorMsg);
		// A null code means an exception or a reply without TransXML, and in both cases nothing is
		// sent here. Any parsed code, including "96" or other non-"00" values, is broadcast as it
		// is.
		if(responseCode == null || mContext == null){
			return;
		}
		mContext.sendBroadcast(intent);
	}
	
	private void sendMessageReadTagArratConnect(Context context, String cardNumber, ArrayList<String> readTagMessageArray){

		try {
			String memberDataXML = ConnectData.xmlTag("0100", "0100")
									+ ConnectData.xmlTag("0200", cardNumber)
									+ ConnectData.xmlTag("0300", "952301")
									+ ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
									+ ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
									+ ConnectData.xmlTag("4100", ConnectData.getUDID(context))
									+ ConnectData.xmlTag("4200", "90291319")
									+ ConnectData.xmlTag("5509", "A");
			
			String readMessageTagString = "";
			// One 5562 tag wrapping a 556201 tag is added per entry, in list order. An empty list
			// adds none, and a null list throws NullPointerException, reported as "-2".
			for(int i=0; i< readTagMessageArray.size(); i++){
				readMessageTagString = readMessageTagString + ConnectData.xmlTag("5562", ConnectData.xmlTag("556201", readTagMessageArray.get(i)));
			}
			
			String transContent = memberDataXML + readMessageTagString;
			// The <Trans> document is URL-encoded as UTF-8 before it is placed in receiveData, and
			// the reply is decoded the same way below.
			String soapStrData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos.example/\"><receiveData>" + URLEncoder.encode("<Trans>" + transContent + "</Trans>", "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			String result = HttpConnectUtils.HttpConnectAddSoap(soapStrData);
			// strip the SOAP envelope from the response
			result = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>", "");
			// Exact text match, so the envelope is removed only when the server sends these
			// characters exactly.
			result = result.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			String decodeStrData = URLDecoder.decode(result, "utf-8");
			XMLParser parser = new XMLParser();
			NodeList nl = parser.getDomElement(decodeStrData).getElementsByTagName("TransXML");
	        // Every TransXML element is read and the last one sets responseCode; no code is
	        // treated as a failure at this point.
	        for (int i = 0; i < nl.getLength(); i++) {
	            Element e = (Element) nl.item(i);
	            responseCode = parser.getValue(e, "T3900");
	            if(responseCode == null || responseCode.equals("")){
	            	responseCode = "96";
	            }
	            String message = parser.getValue(e, "T3920");
	            if(message != null && !message.equals("")){
	            	errorMsg = message;
	            }
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-10");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return;
			}
			context.sendBroadcast(failIntent);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-11");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return;
			}
			context.sendBroadcast(failIntent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-2");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return;
			}
			context.sendBroadcast(failIntent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-4");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return;
			}
			context.sendBroadcast(failIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent failIntent = new Intent();
			failIntent.putExtra("ApiResponseCode", "-1");
			failIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			failIntent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null){
				return;
			}
			context.sendBroadcast(failIntent);
		}
	}

}
