/*
 * Asks the server for the member's e-wallet balance in one SOAP round trip off the main thread,
 * and stores the total of the EW10 amounts in GlobalData.ewalletPoint. The request adds the saved
 * push registration ID and the e-wallet password to the usual card and logon fields. The reply is
 * unwrapped, URL-decoded and parsed in the same way as the card lookup. A code other than "00", or
 * no code at all, is broadcast as GET_EWALLET_PASSWORD_ERROR_CODE, while exceptions go out as
 * API_RESPONSE_CODE_FAILED. The task returns that code, or null after an exception or when there
 * is no context.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * （查詢電子錢包餘額）交易代碼 207000
 *   【發送】T0100、T0200 卡號、T0232 密碼、T0279 推播註冊 ID、T02C7 電子錢包密碼、T0300、T1200、T1300、T4100、T4200、T5509
 *   【回應】TransXML 內的 T3900 回應碼、T3920 錯誤訊息、T0200、多筆 T5537 與 T5538
 *   方案 EW10 的 T553705 金額加總後存入 GlobalData.ewalletPoint
 */
public class CheckEWalletBalanceAsync extends AsyncTask<String, Void, String> {

	private String cardNumber, logonPassword, ewalletPassword;
	/**
	 * Last non-empty T3920 text, sent as the message of the error broadcast, and possibly empty.
	 */
	private String errorMsg = "";
	/**
	 * Code from the last TransXML element read, replaced with "96" when the reply gave none.
	 */
	private String errorCode;
	/**
	 * Used to read shared preferences and to send broadcasts. When it is null, failure paths
	 * return null without broadcasting.
	 */
	private Context mContext;
	
	public CheckEWalletBalanceAsync(Context context, String cardNumber, String logonPassword, String ewalletPassword) {
		super();
		this.mContext = context;
		this.cardNumber = cardNumber;
		this.logonPassword = logonPassword;
		this.ewalletPassword = ewalletPassword;
	}
	
	
	@Override
	public String doInBackground(String... params) {
		// The arguments given to execute are ignored, and all input comes from the constructor.
		return checkEWalletBalanceConnect(mContext, cardNumber, logonPassword, ewalletPassword);
	}
	

	@SuppressWarnings("unused")
	private String checkEWalletBalanceConnect(Context context, String cardNumber, String logonPassword, String ewalletPassword) {
		
		try {
    		/** 交易訊息 */
			String gcmRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
        	String trans = ConnectData.xmlTag("0100", "0200") + ConnectData.xmlTag("0200", cardNumber) + 
        						ConnectData.xmlTag("0232", logonPassword) + ConnectData.xmlTag("0279", gcmRegisterid) + 
        						ConnectData.xmlTag("02C7", ewalletPassword) + ConnectData.xmlTag("0300", "207000") + 
        						ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) + 
        						ConnectData.xmlTag("4100", ConnectData.getUDID(context)) + ConnectData.xmlTag("4200", "90291319") + ConnectData.xmlTag("5509", "A");
        	
        	/** 封包訊息 */
			String envelop = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>"
					+ URLEncoder.encode("<Trans>" + trans + "</Trans>", "utf-8")
					+ "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
			// The HTTP exchange blocks until the reply arrives, which is why it runs inside
			// doInBackground.
			String connect = HttpConnectUtils.HttpConnectAddSoap(envelop);
			// The reply wrapper is removed by literal replacement, so it must match the server's
			// text exactly, attribute order included.
			String connectStr = connect.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>", "");
	    	connectStr = connectStr.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
	    	connectStr = URLDecoder.decode(connectStr, "utf-8");
	    	
	    	
	        /** 解析資料 */
    		XMLParser parser = new XMLParser();
	        Document doc = parser.getDomElement(connectStr);
	        NodeList xmlList = doc.getElementsByTagName("TransXML");


	        // With several TransXML elements, errorCode comes from the last one and
	        // GlobalData.ewalletPoint from the last element with code "00".
	        for (int i=0; i<xmlList.getLength(); i++) {
	        	Element e = (Element) xmlList.item(i);
	        	errorCode = parser.getValue(e, "T3900");
				
				/** 判定是否有API錯誤訊息產生 */
	        	String rspMsg = parser.getValue(e, "T3920");
            	if ((rspMsg != null) && (!rspMsg.equals(""))) {
            		errorMsg = rspMsg;
            	}
            	
	        	
	        	if (errorCode.equals("00")) {
	        		
	        		String dynamicEWalletCardNumber = parser.getValue(e, "T0200");
					if ((dynamicEWalletCardNumber != null) && (!dynamicEWalletCardNumber.equals(""))) {
						// The static card number is replaced only by a non-empty T0200.
						MemberInfoData.dynamicEWalletCardNumber = dynamicEWalletCardNumber;
					}
        	        	        		
            		// The total restarts at zero for each successful element, so
            		// GlobalData.ewalletPoint is replaced rather than added to.
            		int ewalletCurrentPoint = 0;

            		/** 取得所有 T5537 Child Nodes */
	        		NodeList eWallectTag = e.getElementsByTagName("T5537");
		            if (eWallectTag.getLength() > 0) {
		            	for (int j = 0; j < eWallectTag.getLength(); j++) {
		            		
		            		// Both values are looked up on the whole TransXML element with the
		            		// same index j.
		            		String t553711 = parser.getChildValue(e, "T553711" ,j);
		            		String t553705 = parser.getChildValue(e, "T553705" ,j);
		            		
		            		// Only EW10 entries count, and other scheme codes skip the switch. For
		            		// example, entries EW10 "150", another scheme "80" and EW10 "" give
		            		// 150 + 0 = 150.
		            		switch (t553711) {
				                case "EW10":
				                	if ((t553705 == null) || (t553705.equals(""))) {
				                		ewalletCurrentPoint += 0;
				                	} else {
				                		// An amount that still isn't an integer after
				                		// StringParser.formatTheNumber makes Integer.valueOf throw
				                		// NumberFormatException, which ends in the -1 broadcast.
				                		ewalletCurrentPoint += Integer.valueOf(StringParser.formatTheNumber(t553705));
				                	}
				                    break;
		            		}
		            	}
		            }
		            
		            
		            /** 解析餘額（結果未使用，僅進行解析） */
		            int balanceCurrentPoint = 0;
		            /** 取得所有 T5538 Child Nodes */
		            NodeList balanceTag = e.getElementsByTagName("T5538");
		            if (balanceTag.getLength() > 0) {
		            	for (int j = 0; j < balanceTag.getLength(); j++) {
		            		
		            		String t553813 = parser.getChildValue(e, "T553813" ,j);
		            		String t553807 = parser.getChildValue(e, "T553807" ,j);
		            			
		            		switch (t553813) {
				                case "60":
				                	if ((t553807 == null) || (t553807.equals(""))) {
				                		balanceCurrentPoint += 0;
				                	} else {
				                		balanceCurrentPoint += Integer.valueOf(StringParser.formatTheNumber(t553807));
				                	}
				                    break;
		            		}
		            	}
		            }
		            
		            
		            // Written only for a "00" element, so on any other code the previously stored
		            // balance stays in place.
		            GlobalData.ewalletPoint = ewalletCurrentPoint;
	        	}
	        }
	        
			// This check runs after the loop, so it judges only the last element's code.
			if ((errorCode != null) && (!errorCode.equals(""))) {
				if (!errorCode.equals("00")) {
					Intent intent = new Intent();
					intent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
					intent.putExtra("ApiResponseErrorMsg", errorMsg);
					intent.putExtra("ApiResponseCode", errorCode);
					if (context != null)
		    			context.sendBroadcast(intent);
					else {
						return null;
					}
				}
   			} else {
   				// No TransXML element or no T3900 value leaves errorCode null or empty, and "96"
   				// then serves as both the broadcast code and the task's result.
   				errorCode = "96";
    			Intent intent = new Intent();
    			intent.setAction("GET_EWALLET_PASSWORD_ERROR_CODE");
    			intent.putExtra("ApiResponseErrorMsg", errorMsg);
    			intent.putExtra("ApiResponseCode", errorCode);
    			if (context != null)
	    			context.sendBroadcast(intent);
    			else {
    				return null;
    			}
   			}
	        
			// "00" here means the balance was stored, and any other value means the error
			// broadcast has gone out.
			return errorCode;
			
		} catch (ClientProtocolException e1) {
        	// SocketTimeoutException must stay ahead of the IOException catch, since it is a
        	// subclass and would otherwise be reported as -4 instead of -11.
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
        } catch (NullPointerException e2) {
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
        } catch (IOException e) {
        	// IOException covers the remaining I/O failures not caught above, such as from URL
        	// encoding or the HTTP call.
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
        } catch (Exception ex) {
        	// Anything else, such as a NumberFormatException from the amount conversion, is
        	// reported as -1.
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
