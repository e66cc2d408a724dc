/*
 * Looks up the cards tied to a card number and logon password in one SOAP round trip off the main
 * thread, and returns them as CardItem objects. cardDataConnect builds the tagged transaction,
 * URL-encodes it into the envelope, strips the reply envelope by exact text match, URL-decodes the
 * rest and walks every TransXML element. On code "00" it may first add an e-wallet card, then one
 * item per T0299 entry. Any other code, and each caught exception, is reported through an
 * API_RESPONSE_CODE_FAILED broadcast, and exceptions return null. Callers can read responseCode
 * and responseErrorMsg after the task has run.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.CardItem;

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
 * 讀取卡片資料 API（交易代碼 250170）
 *   【發送】T0100、T0200 卡號、T0232 密碼、T0300、T1200、T1300、T4100、T4200、T5509
 *   【回應】TransXML 內的 T3900 回應碼、T3920 錯誤訊息、T0200 以及多筆 T0299 卡片資料
 */
public class CardDataInquiryAsync extends AsyncTask<String, Void, ArrayList<CardItem>> {

	private String cardNumber, logonPassword;
	/**
	 * Holds the T3900 code of the last TransXML element read, and is null until one has been read.
	 */
	public String responseCode;
	/**
	 * Keeps the last non-empty T3920 text, so an element with an empty message does not clear an
	 * earlier one.
	 */
	public String responseErrorMsg = "";
	public Context context;
	/**
	 * When true and the code is "00", the result starts with an extra e-wallet item ahead of the
	 * T0299 cards.
	 */
	public boolean eWalletFlag;
	
	public CardDataInquiryAsync(Context context, String cardNumber, String logonPassword, boolean eWalletFlag) {
		super();
		this.context = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.eWalletFlag = eWalletFlag;
	}

	@Override
	public ArrayList<CardItem> doInBackground(String... params) {
		// The arguments given to execute are ignored, and all input comes from the constructor.
		return cardDataConnect(context, cardNumber, logonPassword, eWalletFlag);
	}
	

	private ArrayList<CardItem> cardDataConnect(Context context, String cardNumber, String logonPassword, boolean eWalletFlag) {
		
		// Transaction 250170 is sent with the device UDID from ConnectData.getUDID and the same
		// fixed T0100, T4200 and T5509 values as the balance request.
		try {
    		/** 交易訊息 */
        	String trans = ConnectData.xmlTag("0100", "0200") + ConnectData.xmlTag("0200", cardNumber) + 
        						ConnectData.xmlTag("0232", logonPassword) + ConnectData.xmlTag("0300", "250170") + 
        						ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
        						ConnectData.xmlTag("4100", ConnectData.getUDID(context)) + ConnectData.xmlTag("4200", "90291319") + ConnectData.xmlTag("5509", "A");
        	
        	/** 封包訊息 */
			String envelop = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + trans + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// The HTTP exchange blocks until the reply arrives, which is why it runs inside
			// doInBackground.
			String connect = HttpConnectUtils.HttpConnectAddSoap(envelop);
			// The reply wrapper is removed by literal string replacement, so it must match the
			// server's text exactly, including attribute order, or it stays in the text handed to
			// the parser.
			String connectStr = connect.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
	    	connectStr = connectStr.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
	    	// The result body arrives URL-encoded, mirroring the URLEncoder step on the request.
	    	connectStr = URLDecoder.decode(connectStr, "utf-8");
	    	
	    			
	        /** 解析資料 */
    		XMLParser parser = new XMLParser();
	        Document doc = parser.getDomElement(connectStr);
	        NodeList xmlList = doc.getElementsByTagName("TransXML");
	        ArrayList<CardItem> list = new ArrayList<CardItem>();
	        
	        // If several TransXML elements arrive, each one's cards are appended to the same list,
	        // and responseCode ends up with the last element's code.
	        for (int i=0; i<xmlList.getLength(); i++) {
	        	Element e = (Element) xmlList.item(i);
	        	
	        	responseCode = parser.getValue(e, "T3900");
	        	
	        	if ((responseCode != null) && (responseCode.equals("00"))) {
	        		
	        		/** 電子錢包檢查 */
	        		if (eWalletFlag) {
	        			String dynamicEWalletCardNumber = parser.getValue(e, "T0200");
	        			if ((dynamicEWalletCardNumber != null) && (!dynamicEWalletCardNumber.equals(""))) {
	        				// The static card number is overwritten only by a non-empty value, so
	        				// an earlier one survives a reply without T0200.
	        				MemberInfoData.dynamicEWalletCardNumber = dynamicEWalletCardNumber;
	        			}
	        			
	        			String memberUsername = SharePreferencesUtility.getMemberUsername(context, SharedFunctions.mMemberUsername);
	        			// This item carries the dynamic T0200 number as its T029901 value but
	        			// shows the stored member card number, and its label joins the fixed
	        			// prefix with the saved username.
	        			CardItem memberEWalletCardItem = new CardItem();
	        			memberEWalletCardItem.setT029901(dynamicEWalletCardNumber);
	        			memberEWalletCardItem.setT029902("電子會員卡-" + memberUsername);
	        			String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
	        			// Short stored numbers are left-padded with zeros to 14 characters:
	        			// "12345" becomes "         12345" and then "00000000012345". Numbers of
	        			// 14 or more characters are kept as they are.
	        			if (memberCardNumber.length() < 14) {
	            			memberCardNumber = String.format("%14s", memberCardNumber).replace(' ', '0');
	            		}
	        			memberEWalletCardItem.setDisplayCardNbr(memberCardNumber);
	        			list.add(memberEWalletCardItem);
	        		}
	        		/** 電子錢包檢查結束 */
	        		
	        		
	        		
	        		/** 部分解析 */
	        		NodeList cardNodeTag = e.getElementsByTagName("T0299");
	        		
		            if (cardNodeTag.getLength() > 0) {
		            	for (int j = 0; j < cardNodeTag.getLength(); j++) {
		            		
		            		CardItem ci = new CardItem();
		            		
			            	// Fields are looked up on the whole TransXML element with index j,
			            	// rather than on cardNodeTag.item(j).
			            	String t029901 = parser.getChildValue(e, "T029901" ,j);	// 卡號
							String t029902 = parser.getChildValue(e, "T029902" ,j);
							String t029903 = parser.getChildValue(e, "T029903" ,j);
							String t029905 = parser.getChildValue(e, "T029905" ,j);
							String t029908 = parser.getChildValue(e, "T029908" ,j);
							
							/** 先檢查此參數是否為Null */
							t029901 = StringCheck.checkStringNotNull(t029901);
							t029902 = StringCheck.checkStringNotNull(t029902);
							t029903 = StringCheck.checkStringNotNull(t029903);
							t029905 = StringCheck.checkStringNotNull(t029905);
							t029908 = StringCheck.checkStringNotNull(t029908);
							
							
							ci.setT029901(t029901);
							ci.setT029902(t029902);
							ci.setT029903(t029903);
							ci.setT029905(t029905);
							ci.setT029908(t029908);
							// Ordinary cards display their raw T029901 value without the zero
							// padding given to the e-wallet item.
							ci.setDisplayCardNbr(t029901);

							list.add(ci);
		            	}
		            }
		            /** 部分解析結束 */
	        	}
	        	
	        	
	        	/** 判定是否有API錯誤訊息產生，若有的話，發送Broadcast */
	        	String rspMsg = parser.getValue(e, "T3920");
            	if ((rspMsg != null) && (!rspMsg.equals(""))) {
            		responseErrorMsg = rspMsg;
            	}
				// A non-"00" code triggers the failure broadcast, but the loop continues and the
				// list built so far is still returned when a context exists.
				if (!responseCode.equals("00")) {
					Intent intent = new Intent();
					intent.setAction("API_RESPONSE_CODE_FAILED");
					intent.putExtra("ApiResponseCode", responseCode);
					intent.putExtra("ApiResponseErrorMsg", responseErrorMsg);
					if (context != null)
						context.sendBroadcast(intent);
					else {
						// Without a context no broadcast can be sent, so null is returned instead
						// of the list.
						return null;
					}
				}
	        }
		
			// An empty list comes back when there was no TransXML element or no T0299 entry.
			return list;
			
		}  catch (ClientProtocolException e1) {
        	// Each catch maps one failure class to its own code (-10, -11, -4, -2, -1) in the same
        	// broadcast. ClientProtocolException and SocketTimeoutException are subclasses of
        	// IOException, so they must be caught before it to keep their codes.
        	e1.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null)
				context.sendBroadcast(intent);
			else {
				return null;
			}
        } catch (SocketTimeoutException e) {
        	e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null)
				context.sendBroadcast(intent);
			else {
				return null;
			}
        } catch (IOException e) {
        	e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null)
				context.sendBroadcast(intent);
			else {
				return null;
			}
        } catch (NullPointerException e2) {
        	// NullPointerException gets -2, and any other runtime failure falls to the last catch
        	// with -1.
        	e2.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null)
				context.sendBroadcast(intent);
			else {
				return null;
			}
        } catch (Exception ex) {
        	ex.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
			intent.setAction("API_RESPONSE_CODE_FAILED");
			if (context != null)
				context.sendBroadcast(intent);
			else {
				return null;
			}
        }
		
		// Reached only after a catch that had a context: the failure has been broadcast and null
		// is returned.
		return null;
	}

}
