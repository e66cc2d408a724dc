/*
 * Looks up a member by phone number on a remote SOAP service and turns the reply into
 * GiveToFriendItem entries, off the main thread. doInBackground hands the constructor's context
 * and phone number to memberInquiryForGiveToFriendConnect, which builds a tagged request,
 * URL-encodes it inside a SOAP envelope, posts it, strips and decodes the reply, and reads each
 * TransXML node. A reply code of "00" yields the item list. Any other code or a caught exception
 * is reported as an API_RESPONSE_CODE_FAILED broadcast carrying a code and message, and the method
 * then returns an empty list, or null if the context is null or an exception was caught.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.GiveToFriendItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 會員查詢建檔(贈送好友後顯示送出對象)
 */
public class MemberInquiryForGiveToFriendAsync extends AsyncTask<String, Void, ArrayList<GiveToFriendItem>> { // <doInBackground 傳入參數, onProgressUpdate 傳入參數, onPostExecute 傳入參數>
	//Context
	private Context mContext;
	/**
	 * Sent as the lookup key and also copied onto every returned item, since the reply's fields
	 * are not used for the phone.
	 */
	private String phoneNumber;
	/**
	 * Holds the last T3900 value read; "00" means success, and an empty or absent code is replaced
	 * by "96" before the failure broadcast.
	 */
	private String responseCode;
	/**
	 * Starts empty so a failure broadcast carries "" when no T3920 text came back; only non-empty
	 * messages overwrite it.
	 */
	private String errorMsg = "";

	public MemberInquiryForGiveToFriendAsync(Context cx, String phoneNumber) {
		this.mContext = cx;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public ArrayList<GiveToFriendItem> doInBackground(String... params) {
		// The varargs passed to execute are ignored; all input comes from the constructor.
		return memberInquiryForGiveToFriendConnect(mContext, phoneNumber);
	}

	/**
	 * 會員查詢建檔(贈送好友後顯示送出對象)
	 */
	private ArrayList<GiveToFriendItem> memberInquiryForGiveToFriendConnect(Context cx, String phoneNumber) {
		try {
			// The push registration id stored in shared preferences is sent as tag 0279.
			String GCMRegid = SharePreferencesUtility.getGcmRegisterid(cx, SharedFunctions.mGcmRegisterid);

			//XML
			String trans_xml = "";
			// Fields are appended in this fixed order; the time, date and device id are taken when
			// the request is built.
			trans_xml += ConnectData.xmlTag("0100", "0300");
			trans_xml += ConnectData.xmlTag("0203", phoneNumber);
			trans_xml += ConnectData.xmlTag("0279", GCMRegid);
			trans_xml += ConnectData.xmlTag("0300", "250115");
			trans_xml += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
			trans_xml += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
			trans_xml += ConnectData.xmlTag("4100", ConnectData.getUDID(cx));
			trans_xml += ConnectData.xmlTag("4200", "90291319");
			trans_xml += ConnectData.xmlTag("5509", "A");
			// SOAP 封裝
			String xmlFinal = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posgateway.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + trans_xml + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

			// 連接WebService
			String sResponse = HttpConnectUtils.HttpConnectAddSoap(xmlFinal);
			// The reply wrapper is removed by exact text match, so it is only stripped when the
			// server's envelope matches this string character for character.
			String temp = sResponse.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>", "");
            // URL-decoding the payload undoes the encoding applied to the Trans body on the
            // request side.
            String temp2 = URLDecoder.decode(temp.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""), "utf-8");

			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(temp2);
			NodeList nl = doc.getElementsByTagName("TransXML");
			// looping through all TransXML nodes
			ArrayList<GiveToFriendItem> giveToFriendItem = new ArrayList<GiveToFriendItem>();

			// Nodes are read in order: the first with code "00" ends the method with its items,
			// while failing nodes before it leave only the last code and last non-empty message.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				responseCode = parser.getValue(e, "T3900");

				if (responseCode != null && responseCode.equals("00")) {
					NodeList nl2 = e.getElementsByTagName("T0299");
					// The number of items comes from the T0299 elements under the current node e.
					// Each item's fields are read by index j under the current node e.
					if (nl2.getLength() > 0) {
						// One item per T0299 element; if there are none, an empty list is still
						// returned as a success.
						for(int j = 0; j < nl2.getLength(); j ++) {
							GiveToFriendItem item = new GiveToFriendItem();
							item.setFriendMemberCardNbr(StringCheck.checkStringNotNull(parser.getChildValue(e, "T029901", j)));//成為好友後會員卡
							item.setFriendPhoneNbr(phoneNumber);//朋友之手機
							item.setFriendName(StringCheck.checkStringNotNull(parser.getChildValue(e, "T029903", j)));//朋友姓名
							item.setFriendGender(StringCheck.checkStringNotNull(parser.getChildValue(e, "T029907", j)));//性別
							giveToFriendItem.add(item);
                        }
                    }
					return giveToFriendItem;

				} else {
					if (responseCode == null || responseCode.equals("")) {
						// An empty or missing code is reported as "96" so the failure broadcast
						// always has a code.
						responseCode = "96";
					}
					String errorMessage = parser.getValue(e, "T3920");
					if (errorMessage != null && !errorMessage.equals("")) {
						errorMsg = errorMessage;
					}
				}
			}
			// Reached when no node returned early with "00"; the broadcast carries the last code
			// and message kept by the loop.
			if(!responseCode.equals("00")) {
				Intent broad = new Intent();
				broad.setAction("API_RESPONSE_CODE_FAILED");
				broad.putExtra("ApiResponseCode", responseCode);
				broad.putExtra("ApiResponseErrorMsg", errorMsg);
				// Without a context nothing can be broadcast, so null is returned instead of the
				// empty list.
				if (cx == null) {
					return null;
				} else {
					cx.sendBroadcast(broad);
				}
			}
			return giveToFriendItem;

		} catch (ClientProtocolException e) {
			// Each handler maps its exception type to a negative code and broadcasts it; the
			// subclasses are caught before IOException and Exception, otherwise the broader
			// handler would take them.
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-10");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return null;
			} else {
				cx.sendBroadcast(broad);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-11");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return null;
			} else {
				cx.sendBroadcast(broad);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-4");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return null;
			} else {
				cx.sendBroadcast(broad);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-2");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return null;
			} else {
				cx.sendBroadcast(broad);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent broad = new Intent();
			broad.putExtra("ApiResponseCode", "-1");
			broad.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			broad.setAction("API_RESPONSE_CODE_FAILED");
			if (cx == null) {
				return null;
			} else {
				cx.sendBroadcast(broad);
			}
		}
		// Every exception path ends here with null, whether or not a broadcast went out.
		return null;
	}

}
