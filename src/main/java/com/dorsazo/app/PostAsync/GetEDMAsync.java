/*
 * Runs one background request for EDM entries. doInBackground passes the constructor's context to
 * appCentificationConnect, which sends a tagged <Trans> message inside a SOAP envelope through
 * HttpConnectUtils and then strips and decodes the reply. It turns T5553 groups into EDMInfoItem
 * objects that carry T555302 URL lists. The last TransXML element's T3900 and its non-empty T3920
 * are left in the public responseCode and responseErrorMsg fields. A failure code or exception is
 * announced with an API_RESPONSE_CODE_FAILED broadcast carrying ApiResponseCode and
 * ApiResponseErrorMsg extras.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.EDMInfoItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetEDMAsync extends AsyncTask<String, Void, ArrayList<EDMInfoItem> > {
	
	/**
	 * These fields are public so callers can read the outcome after the task runs; responseCode
	 * stays null when the reply has no TransXML element.
	 */
	public String responseErrorMsg = "";
	public String responseCode;
	public Context mContext;
	
	public GetEDMAsync(Context context) {
		mContext = context;
	}
	
	/**
	 * The params are ignored; null means either an exception or a failure code with no context to
	 * broadcast on.
	 */
	@Override
	public ArrayList<EDMInfoItem> doInBackground(String... params) {
		ArrayList<EDMInfoItem> arrayList = appCentificationConnect(mContext);
		return arrayList;
	}

	//edm
	private ArrayList<EDMInfoItem> appCentificationConnect(Context context){
		try {
			String function = "0300";
			String xmlBody = "";
			String xmlEnd = "";
			
			
			// The same envelope scheme as the goods query is used, but no card number or password
			// is sent.
			xmlBody = ConnectData.xmlTag("0100", function);
			xmlBody += ConnectData.xmlTag("0300", "275400");
			xmlBody += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			xmlBody += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			xmlBody += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
			xmlBody += ConnectData.xmlTag("4200", "90291319");
			xmlBody += ConnectData.xmlTag("5509", "A");
			
			
			String xmlHeader = "<Trans>";
			xmlEnd = "</Trans>";
			xmlBody = (xmlHeader + xmlBody + xmlEnd);
			
			String soapXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>";
		
		    // The inner XML is URL-encoded so it rides as text inside receiveData.
		    soapXML += URLEncoder.encode(xmlBody, "utf-8");
		    
		    soapXML += "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
		    
			
		    String responseString = HttpConnectUtils.HttpConnectAddSoap(soapXML);
			
			// The envelope is stripped only on an exact match, so a differently formatted envelope
			// passes unchanged into decoding and parsing.
			responseString = responseString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
			responseString = responseString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			
			responseString = URLDecoder.decode(responseString, "utf-8");
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(responseString);
			NodeList nl = null;
			nl = doc.getElementsByTagName("TransXML");
			ArrayList<EDMInfoItem> edmList = new ArrayList<EDMInfoItem>();
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				
				String T3900 = parser.getValue(e, "T3900");
				responseCode = T3900;
				
				// Only elements reporting "00" produce items, and the null check keeps this test
				// from throwing.
				if(responseCode != null && responseCode.equals("00")){
					NodeList nl1 = null;
					// T5553 nodes are counted across the whole document rather than within element
					// e, while the field values are read from e by index a.
					nl1 = doc.getElementsByTagName("T5553");
					if(nl1.getLength() > 0){
						for (int a = 0; a < nl1.getLength(); a++) {
							EDMInfoItem pItem = new EDMInfoItem();
							String T555301 = parser.getChildValue(e, "T555301", a);
							String T555303 = parser.getChildValue(e, "T555303", a);
							String T555304 = parser.getChildValue(e, "T555304", a);
							String T555305 = parser.getChildValue(e, "T555305", a);
							String T555306 = parser.getChildValue(e, "T555306", a);
							
							T555301 = StringCheck.checkStringNotNull(T555301);
							T555303 = StringCheck.checkStringNotNull(T555303);
							T555304 = StringCheck.checkStringNotNull(T555304);
							T555305 = StringCheck.checkStringNotNull(T555305);
							T555306 = StringCheck.checkStringNotNull(T555306);
							
							pItem.setT555301(T555301);
							pItem.setT555303(T555303);
							pItem.setT555304(T555304);
							pItem.setT555305(T555305);
							pItem.setT555306(T555306);
							
							// e1 is the a-th T5553 node of the whole document, and the T555302
							// values are read from it by index b.
							Element e1 = (Element)nl1.item(a);
							NodeList nl2 = null;
							// The inner loop runs once per T555302 node in the whole document, and
							// empty or null values are skipped, so the URL list holds only
							// non-empty strings.
							nl2 = doc.getElementsByTagName("T555302");
							if(nl2.getLength() > 0){
								ArrayList<String> t555302Urls = new ArrayList<String>();
								for (int b = 0; b < nl2.getLength(); b++) {
									String T555302 = parser.getChildValue(e1, "T555302", b);
									if(T555302 != null && !T555302.equals("")){
										t555302Urls.add(T555302);
									}
								}
								pItem.setT555302(t555302Urls);
								// An item is added only when at least one T555302 node exists in
								// the document; otherwise the fields read above are dropped.
								edmList.add(pItem);
							}
						}
					}
				}
				// T3920 is read here so a failing element's message is set before the broadcast
				// below.
				String T3920 = parser.getValue(e, "T3920");
				if(T3920 != null && !T3920.equals("")){
					responseErrorMsg = T3920;
				}
				
				// A null responseCode throws NullPointerException here, which the -2 catch
				// reports; a failure broadcast is sent for each failing element, inside the loop.
				if(!responseCode.equals("00")){
					Intent intent = new Intent();
					intent.setAction("API_RESPONSE_CODE_FAILED");
					intent.putExtra("ApiResponseCode", responseCode);
					intent.putExtra("ApiResponseErrorMsg", responseErrorMsg);
					if(context != null){
						context.sendBroadcast(intent);
					}else{
						return null;
					}
				}
				
			}
			// When there is no TransXML element the loop does nothing, and an empty list is
			// returned without any broadcast.
			return edmList;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			String responseCode = "-10";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			// After the broadcast, control falls through to the final return null, so every
			// exception path returns null.
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			String responseCode = "-11";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			String responseCode = "-4";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			String responseCode = "-2";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String responseCode = "-1";
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", responseCode);
			intent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context != null){
				context.sendBroadcast(intent);
			}else{
				return null;
			}
		}
		return null;
	}
}
