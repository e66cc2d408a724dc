/*
 * Requests details for one game using the same SOAP exchange as GetGameDataAsync, and reports the
 * outcome only through broadcasts because doInBackground returns null. getLuckyGameInfoConnect
 * sends the card, password and gameID and parses each TransXML element. On a "00" code it copies
 * fields from T5532, T5538 and T5549 entries into one flat map and stores T5574 in the shared
 * static GlobalData.awardMessage. It then broadcasts either API_RESPONSE_CODE_SUCCESS carrying
 * that map or API_RESPONSE_CODE_FAILED. Caught exceptions become negative failure codes.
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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetLuckyGameInfoAsync extends AsyncTask<String, Void, Void> {
	private Context mContext;
	private String cardNumber, logonPassword, gameID;
	/**
	 * errorCode starts as null. errorMsg starts as "" and keeps the last non-empty T3920 text.
	 */
	private String errorCode , errorMsg = "";
	/**
	 * The map sent on success. It stays an empty map unless parsing put at least one entry into
	 * mMap.
	 */
	private HashMap<String,String> hashMap = new HashMap<String,String>();

	/**
	 * Only stores the arguments for doInBackground; no request is made here.
	 */
	public GetLuckyGameInfoAsync(Context mContext, String cardNumber,String logonPassword, String gameID) {
		super();
		this.mContext = mContext;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.gameID = gameID;
		}
       
	private void getLuckyGameInfoConnect (Context context, String cardNumber, String logonPassword, String gameID){
		try {
			StringBuilder inputXmlTag = new StringBuilder();

			// Compared with GetGameDataAsync, this request sends different values for tags 0100
			// and 0300 and adds tags 4221 and 5575, with 5575 carrying gameID.
			inputXmlTag.append(ConnectData.xmlTag("0100","0100"));
			inputXmlTag.append(ConnectData.xmlTag("0200", cardNumber));
			inputXmlTag.append(ConnectData.xmlTag("0232", logonPassword));
			inputXmlTag.append(ConnectData.xmlTag("0300", "249271"));
			inputXmlTag.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
			inputXmlTag.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
			inputXmlTag.append(ConnectData.xmlTag("4100",ConnectData.getUDID(context)));
			inputXmlTag.append(ConnectData.xmlTag("4200", "90291319"));
			inputXmlTag.append(ConnectData.xmlTag("4221", "APP-GAME"));
			inputXmlTag.append(ConnectData.xmlTag("5509", "A"));
			inputXmlTag.append(ConnectData.xmlTag("5575", gameID));
			
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posservice.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + inputXmlTag.toString() + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			// Strip the SOAP envelope around the result
			String responseBodyXml = HttpConnectUtils.HttpConnectAddSoap(soapRequest)
					.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posservice.example/\"><ChiefPosServiceResult>", "")
					.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
			
		    // The replace calls above match the envelope text literally. URLDecoder reverses the
		    // server's encoding and also turns every '+' into a space.
		    String responseBodyXml_UTF8 = URLDecoder.decode(responseBodyXml, "utf-8");

			//Process XML
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(responseBodyXml_UTF8); // getting DOM element
			NodeList transXml_Nodes = doc.getElementsByTagName("TransXML");
			// mMap is built locally and copied into hashMap after the loop only if it is
			// non-empty.
			HashMap<String,String> mMap = new HashMap<String,String>();
			for( int i = 0; i < transXml_Nodes.getLength(); i++ ){
				
				Element e = (Element) transXml_Nodes.item(i);
				
				errorCode = parser.getValue(e, "T3900");
				String errMsg = parser.getValue(e, "T3920");
			   
				if(errMsg != null && !errMsg.equals("")){
				   this.errorMsg = errMsg;
				}
			     
				// A missing T3900 skips extraction for this element; after the loop the code is
				// replaced with "96".
				if(errorCode != null) {
					if ( errorCode.equals("00") ) {
						// All three lists are counted across the whole document, and each index is
						// passed together with e to getChildValue.
						NodeList t5549_Nodes = doc.getElementsByTagName("T5549");
						NodeList t5538_Nodes = doc.getElementsByTagName("T5538");
						NodeList t5532_Nodes = doc.getElementsByTagName("T5532");
						// Every group writes into the same flat map under fixed keys, so repeated
						// entries overwrite each other and only the last index's values remain.
						// The groups rewrite "tag" in the order T5532, T5538, T5549. For example,
						// with one T5532 and one T5549 entry, "tag" ends as "T5549" while the
						// T5532 fields stay in the map.
						if (t5532_Nodes.getLength() > 0){
							for (int t5532_node_count = 0; t5532_node_count < t5532_Nodes.getLength(); t5532_node_count++){
								String T553206 = parser.getChildValue(e,"T553206", t5532_node_count);
								String T553202 = parser.getChildValue(e,"T553202", t5532_node_count);
								T553202 = StringCheck.checkStringNotNull(T553202);
								T553206 = StringCheck.checkStringNotNull(T553206);
								mMap.put("tag", "T5532");
								mMap.put("T553206", T553206);
								mMap.put("T553202", T553202);
							}
						}
						if (t5538_Nodes.getLength() > 0){
							for (int t5538_node_count = 0; t5538_node_count < t5538_Nodes.getLength(); t5538_node_count++){
								String T553805 = parser.getChildValue(e,"T553805", t5538_node_count);
								String T553809 = parser.getChildValue(e,"T553809", t5538_node_count);
								String T553810 = parser.getChildValue(e,"T553810", t5538_node_count);
								String T553811 = parser.getChildValue(e,"T553811", t5538_node_count);
								String T553814 = parser.getChildValue(e,"T553814", t5538_node_count);
								T553805 = StringCheck.checkStringNotNull(T553805);
								T553809 = StringCheck.checkStringNotNull(T553809);
								T553810 = StringCheck.checkStringNotNull(T553810);
								T553811 = StringCheck.checkStringNotNull(T553811);
								T553814 = StringCheck.checkStringNotNull(T553814);
								mMap.put("tag", "T5538");
								mMap.put("T553805",T553805);
								mMap.put("T553809",T553809);
								mMap.put("T553810", T553810);
								mMap.put("T553811", T553811);
								mMap.put("T553814", T553814);
							}
						}
						if (t5549_Nodes.getLength() > 0){
							for (int t5549_node_count = 0; t5549_node_count < t5549_Nodes.getLength(); t5549_node_count++) {
								String T554913 = parser.getChildValue(e,"T554913", t5549_node_count);
								T554913 = StringCheck.checkStringNotNull(T554913);
								mMap.put("tag", "T5549");
								mMap.put("T554913", T554913);
							}
						}
						// Written to a static field shared with other code, and only for a "00"
						// element. A later non-"00" element does not clear it.
						GlobalData.awardMessage = parser.getValue(e, "T5574");
					}
				}
			}
			if ( mMap.size() > 0){
				hashMap = mMap;
			}
			// Each API response code, if not "00" will broadcast to APIFailedReceiver,
			if (errorCode == null || errorCode.equals("")){
				  // A missing or empty code becomes "96", which the check below treats as a
				  // failure, so the intent never carries a null code.
				  this.errorCode = "96";
			}
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", errorCode);
			intent.putExtra("ApiResponseErrorMsg", errorMsg);
			// HideErrorCode is added only on this path; the failures sent from the catch branches
			// below do not carry it.
			if (!errorCode.equals("00")) {
				intent.setAction("API_RESPONSE_CODE_FAILED");
				intent.putExtra("HideErrorCode", true);
			} else {
				intent.setAction("API_RESPONSE_CODE_SUCCESS");
				intent.putExtra("GetLuckyGameResult", hashMap);
			}
			// With a null context the result is dropped, because this task returns nothing to its
			// caller.
			if (context != null) {
				context.sendBroadcast(intent);
			}
			
		} catch (ClientProtocolException cpe){
			cpe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-10");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (SocketTimeoutException ste){
			ste.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-11");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (NullPointerException npe){
			npe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-2");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (IOException ioe){
			ioe.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-4");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode","-1");
			intent.putExtra("ApiResponseErrorMsg",
					"\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null) {
				context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * params is ignored and null is returned, so onPostExecute receives nothing. Listeners learn
	 * the outcome from the broadcast sent during the call.
	 */
	@Override
	public Void doInBackground(String... params){
		getLuckyGameInfoConnect(this.mContext, this.cardNumber, this.logonPassword, this.gameID);
		return null;
	}
}
