/*
 * Fetches a member card's wallet contents from a SOAP endpoint on a background thread and returns
 * either the cash-coupon list or the discount-coupon list. checkBalanceAmountConnect builds an
 * inner XML transaction from the constructor's fields, URL-encodes it into a SOAP envelope and
 * posts it through HttpConnectUtils. It then strips the envelope, decodes the reply and walks
 * every TransXML element. On a success code it fills Wallet and DiscountCouponItem lists and
 * writes totals, counts, points and promotion text into static fields of GlobalData and
 * MemberInfoData. Failure codes and exceptions are announced through an API_RESPONSE_CODE_FAILED
 * broadcast carrying a code and a message.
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
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.custom_object.Wallet;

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
 * The raw ArrayList result holds Wallet objects when isCashCoupon is true and DiscountCouponItem
 * objects otherwise, or is null after an exception or when no Context is available.
 */
public class CheckBalanceAmountAsync  extends AsyncTask<String, Void, ArrayList>{
	
	private Context mContext;
	private String cardNumber;
	private String logonPassword;
	private boolean isCashCoupon;
	private String latlng;
	/**
	 * errorMsg starts as an empty string, so a broadcast sent without any T3920 text carries ""
	 * rather than null; errorCode starts null, which the check after the loop treats as "no code
	 * received".
	 */
	private String errorMsg="",errorCode;

	public CheckBalanceAmountAsync(Context context,String cardnumber,String logonpassword,boolean isCash,String location)
	{
		mContext = context;
		cardNumber = cardnumber;
		logonPassword = logonpassword;
		isCashCoupon = isCash;
		latlng = location;
	}
	
	@Override
	public ArrayList doInBackground(String... params) {
		return checkBalanceAmountConnect(mContext,cardNumber,logonPassword,isCashCoupon,latlng);
	}
	
	private ArrayList checkBalanceAmountConnect(Context context,String cardNumber,String logonpassword,boolean isCashCoupon,String latlng)
	{
		
		try {
		// The registration id read from shared preferences is sent in tag 0279 of the request
		// below.
		String registid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
		// Each ConnectData.xmlTag call adds one tagged value; the fixed literals are sent verbatim
		// alongside the card number, password, current time and date, device id and location.
		String xml="<Trans>"
			+ConnectData.xmlTag("0100", "0100")
			+ConnectData.xmlTag("0200", cardNumber)
			+ConnectData.xmlTag("0232", logonpassword)
			+ConnectData.xmlTag("0279", registid)
			+ConnectData.xmlTag("0300", "207100")
			+ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
			+ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
			+ConnectData.xmlTag("4100", ConnectData.getUDID(context))
			+ConnectData.xmlTag("4111", latlng)
			+ConnectData.xmlTag("4200", "90291319")
			+ConnectData.xmlTag("5509", "A")
			+"</Trans>";
		
		// URLEncoder turns the inner XML's angle brackets into percent escapes, so the whole
		// transaction travels as plain text inside receiveData instead of as nested envelope
		// markup.
		String source="<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" 
				+ "<soap:Body>"
				+"<ChiefPosService xmlns=\"http://chiefpay.com/\">"
				+ "<receiveData>"
				+URLEncoder.encode(xml, "utf-8")
				+ "</receiveData>"
				+ "</ChiefPosService>"
				+ "</soap:Body>"
				+ "</soap:Envelope>";

		String result = HttpConnectUtils.HttpConnectAddSoap(source);
		// The envelope is removed by exact string matching, so any difference in attribute order
		// or whitespace in the reply leaves these wrappers in place for the decode and parse
		// steps.
		String re_filterStr = result.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
		re_filterStr = re_filterStr.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
		
		//符號%以全形％取代
		re_filterStr =  URLDecoder.decode(re_filterStr,"utf-8");
		// Decoding runs first, so only percent signs that arrive encoded in the reply are turned
		// into literal ones and then replaced here.
		re_filterStr = re_filterStr.replace("%", "％");
		
		XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(re_filterStr);
        
        // The reply may contain several TransXML elements; each is handled in turn and later
        // elements overwrite the shared globals and errorCode written by earlier ones.
        NodeList nl = doc.getElementsByTagName("TransXML");
        

        ArrayList cashCouponArray = new ArrayList();
        ArrayList couponArray = new ArrayList();
        for (int i = 0; i < nl.getLength(); i++) {

         Element e = (Element) nl.item(i);

         // errorCode always takes the latest element's T3900, while errorMsg is replaced only by a
         // non-empty T3920, so an earlier message survives a later element that has none.
         errorCode = parser.getValue(e, "T3900"); 
         String tmpErrorMsg = parser.getValue(e, "T3920");
         if(tmpErrorMsg != null && !tmpErrorMsg.equals("")){
        	 errorMsg = tmpErrorMsg;
         }
         // Only code "00" fills the lists and globals; any other code skips straight to the
         // broadcast after the loop.
         if(errorCode.equals("00"))
         {
        	 
        	 MemberInfoData.dynamicCardNumber = parser.getValue(e, "T0200"); 
        	 
        	 int smallestBalance =0;
        	 boolean haveCash = false;
        	 
        	 // 現金券
              NodeList nodes = e.getElementsByTagName("T5538");   
    	        if ( nodes.getLength() > 0 ) {    	        	
    	        	for (int j = 0; j < nodes.getLength(); j++) {

    	            	Wallet cashCoupon = new Wallet();
    	            	
    	            	// Children are fetched by tag name and index j across the whole element e,
    	            	// so the j-th value of each tag is taken to belong to the j-th T5538
    	            	// entry.
    	            	cashCoupon.setCard(parser.getChildValue(e,"T553801", j));
    	            	cashCoupon.setAvilableDate(parser.getChildValue(e,"T553802", j));
    	            	cashCoupon.setId(parser.getChildValue(e,"T553803", j));
    	            	cashCoupon.setName(parser.getChildValue(e,"T553804", j));
    	            	cashCoupon.setDate(parser.getChildValue(e,"T553808", j));
    	            	cashCoupon.setCode(parser.getChildValue(e,"T553809", j));
    	            	cashCoupon.setDetail(parser.getChildValue(e,"T553812", j));
    	            	cashCoupon.setType(parser.getChildValue(e,"T553813", j));
    	 	            cashCoupon.setType_name(parser.getChildValue(e,"T553814", j));
    	 	            cashCoupon.setWalletStartDate(parser.getChildValue(e, "T553816", j));
    	 	            cashCoupon.setCheck_code(parser.getChildValue(e, "T553821", j));
    	 	            cashCoupon.setRecycle_status(parser.getChildValue(e, "T553822", j));
    	 	           
    	 	           
    	 	            // Number formatting is applied only to non-empty values, so null or "" is
    	 	            // stored on the Wallet unchanged.
    	 	            String topupQty = parser.getChildValue(e, "T553805", j);
    	 	            if(topupQty != null && !topupQty.equals("")){
    	 	            	topupQty = StringParser.formatTheNumber(topupQty);
    	 	            }
    	 	            cashCoupon.setTopup_qty(topupQty);
    	 	            String redeemQty = parser.getChildValue(e, "T553806", j);
    	 	            if(redeemQty != null && !redeemQty.equals("")){
    	 	            	redeemQty = StringParser.formatTheNumber(redeemQty);
    	 	            }
    	 	            cashCoupon.setRedeem_qty(redeemQty);
    	 	            String balance = parser.getChildValue(e,"T553807", j);
    	            	if(balance != null && !balance.equals("")){
    	            		balance = StringParser.formatTheNumber(balance);
    	            	}
    	            	cashCoupon.setBalance(balance);
    	            	
    	            	String remainPoint = parser.getChildValue(e,"T553810", j);
    	            	if(remainPoint != null && !remainPoint.equals("")){
    	            		remainPoint = StringParser.formatTheNumber(remainPoint);
    	            	}
    	            	cashCoupon.setRedeemed_point(remainPoint);
    	 	            String remainAmount = parser.getChildValue(e,"T553811", j);
    	 	            if(remainAmount != null && !remainAmount.equals("")){
    	 	            	remainAmount = StringParser.formatTheNumber(remainAmount);
    	 	            }
    	 	            cashCoupon.setRedeemed_money(remainAmount);
    	 	            
    	 	            cashCouponArray.add(cashCoupon);
    	 	            
	    	           String today = ConnectData.getCurrentDateString();
    	 	           String validate = cashCoupon.getDate();
    	 	           
    	 	           balance = cashCoupon.getBalance();
    	 	           // The formatted balance must parse as an int; if it does not, the
    	 	           // NumberFormatException falls through to the generic catch and is reported
    	 	           // as code -1.
    	 	           int balanceValue = (balance != null && !balance.equals("")) ? Integer.valueOf(balance) : 0;
    	 	           
    	 	          // 加總未過期且有餘額的現金券
    	 	          if(balanceValue>0 && validate != null && !validate.equals("") && Integer.valueOf(validate)>=Integer.valueOf(today)){
    	 	        	// The expiry and today's date are compared as integers, so both must be
    	 	        	// all-digit strings in the same form. Example: balances 100 and 50 that
    	 	        	// have not expired plus 30 that has give 150, and haveCash becomes true.
    	 	        	smallestBalance+=balanceValue;
    	 	          }
    	 	         // haveCash is set by any positive balance, even an expired one.
    	 	         if(balanceValue>0)
    	            		haveCash = true;
    	            }
    	        } 
    	   
    	     
              
              // Written on every success, so it becomes 0 when no T5538 entries exist.
              GlobalData.voucherPoint = smallestBalance;
              
              // With at least one positive balance the count covers every T5538 entry, including
              // zero-balance ones; otherwise it is 0.
              if(haveCash)
            	  GlobalData.cashCouponCount = nodes.getLength();
              else 
            	  GlobalData.cashCouponCount = 0;
              
              
      	        // 折價卷
              nodes = e.getElementsByTagName("T5549");
              if(nodes.getLength() > 0)
              {
              
               // Every child is read by index j in the same way as the cash coupons and copied
               // onto the item under the same tag name.
               for (int j = 0; j < nodes.getLength(); j++) {
               
               DiscountCouponItem coupon = new DiscountCouponItem();       
               
                  
               String T554901 =parser.getChildValue(e,"T554901",j);
               String T554902 =parser.getChildValue(e,"T554902",j);
               
               String T554941= parser.getChildValue(e,"T554941",j);
               String T554940= parser.getChildValue(e,"T554940",j);
               
               String T554903 =parser.getChildValue(e,"T554903",j);
               String T554904 =parser.getChildValue(e,"T554904",j);
               String T554905 =parser.getChildValue(e,"T554905",j);
               String T554906 =parser.getChildValue(e,"T554906",j);
               String T554907 =parser.getChildValue(e,"T554907",j);
               String T554908 =parser.getChildValue(e,"T554908",j);
               String T554909 =parser.getChildValue(e,"T554909",j);
               String T554910 =parser.getChildValue(e,"T554910",j);
               String T554911 =parser.getChildValue(e,"T554911",j);
               String T554912 =parser.getChildValue(e,"T554912",j);
               String T554913 =parser.getChildValue(e,"T554913",j);
               String T554914 =parser.getChildValue(e,"T554914",j);
               String T554915 =parser.getChildValue(e,"T554915",j);
               String T554916 =parser.getChildValue(e,"T554916",j);
               String T554917 =parser.getChildValue(e,"T554917",j);
               String T554918 =parser.getChildValue(e,"T554918",j);
               
               String T554922 =parser.getChildValue(e,"T554922",j);
               
               String T554930 =parser.getChildValue(e,"T554930",j);
               String T554931 =parser.getChildValue(e,"T554931",j);
               
               String T554936 =parser.getChildValue(e,"T554936",j);
               String T554937 =parser.getChildValue(e,"T554937",j);
               String T554938 =parser.getChildValue(e,"T554938",j);
               
               String T554950 =parser.getChildValue(e,"T554950",j);
               
                               
               coupon.setT554901(T554901);
               coupon.setT554902(T554902);
               
               coupon.setT554941(T554941);
               coupon.setT554940(T554940);
               
               // Only T554903 to T554905 pass through number formatting; every other field is
               // stored as received.
               if(T554903 != null && !T554903.equals(""))
              	 T554903 = StringParser.formatTheNumber(T554903);
               coupon.setT554903(T554903);
               
               if(T554904 != null && !T554904.equals(""))
             	 T554904 = StringParser.formatTheNumber(T554904);
               coupon.setT554904(T554904);
               
               if(T554905 != null && !T554905.equals(""))
             	 T554905 = StringParser.formatTheNumber(T554905);
               coupon.setT554905(T554905);
               
               coupon.setT554906(T554906);
               coupon.setT554907(T554907);
               coupon.setT554908(T554908);
               coupon.setT554909(T554909);
               coupon.setT554910(T554910);
               coupon.setT554911(T554911);
               coupon.setT554912(T554912);
               coupon.setT554913(T554913);
               coupon.setT554914(T554914);
               coupon.setT554915(T554915);
               coupon.setT554916(T554916);
               coupon.setT554917(T554917);
               coupon.setT554918(T554918);
               coupon.setT554922(T554922);
               coupon.setT554930(T554930);
               coupon.setT554931(T554931);
               coupon.setT554936(T554936);
               coupon.setT554937(T554937);
               coupon.setT554938(T554938);
               coupon.setT554950(T554950);
               
               couponArray.add(coupon);

              }
              } 
             
              // Written even when no T5549 nodes exist, which sets the count to 0.
              GlobalData.discountCouponCount = nodes.getLength();
     
              // 點數
              nodes = e.getElementsByTagName("T5532");
              
              int point = 0;
     	        
              if(nodes.getLength() > 0)
            	  for (int j = 0; j<nodes.getLength(); j++) {  
            		 
            		  String balanceTYPE = parser.getChildValue(e,"T553207", j);
            		  // Only entries whose T553207 equals "70" add to the point total; entries of
            		  // any other type, or with no type, are skipped.
            		  if(balanceTYPE != null && balanceTYPE.equals("70")){
            			  String currentPointString = parser.getChildValue(e,"T553204", j);
            			  if(currentPointString != null && !currentPointString.equals("")){
            				  currentPointString = StringParser.formatTheNumber(currentPointString);
            				  point += Integer.valueOf(currentPointString);
            			  }else
            				  point +=  0;
            		  }
            	  }
              
              // Replaced on each success with the sum from this element, so a reply without T5532
              // resets it to 0.
              GlobalData.checkPoint = point;
              
              // 推廣訊息
              nodes = e.getElementsByTagName("T5572");
              
              String promotionMsg = "";
              if(nodes.getLength() > 0)
            	  for (int j = 0; j<nodes.getLength(); j++) {  
            		// Each non-empty message is followed by a blank line, so the joined text ends
            		// with two newlines whenever it is not empty.
            		String msg = parser.getChildValue(e,"T5572", j);
            		if(msg != null && !msg.equals("")){
            			promotionMsg += msg + "\n\n";
            		}
            	  }
              
              // Overwritten on each success, so it becomes "" when no promotion entries arrive.
              GlobalData.MemberPromotionMessage = promotionMsg;
              
              
         }
         }
         
         // Reached with a null or empty code when the reply had no TransXML element or the last
         // one had an empty T3900; the code is then set to "96" before broadcasting.
         if(errorCode==null||errorCode.equals("")){
        	 errorCode="96";
        	 	Intent intent = new Intent();
	    		intent.setAction("API_RESPONSE_CODE_FAILED");
	    		intent.putExtra("ApiResponseErrorMsg", errorMsg);
	    		intent.putExtra("ApiResponseCode", errorCode);
	    		// Without a Context no broadcast can be sent, so the task gives up and returns
	    		// null instead of a list.
	    		if(context == null)
	    			return null;
	    		context.sendBroadcast(intent); 
         }else if(!errorCode.equals("00")){
	    		// Any non-"00" code is forwarded to receivers together with the last non-empty
	    		// server message.
	    		Intent intent = new Intent();
	    		intent.setAction("API_RESPONSE_CODE_FAILED");
	    		intent.putExtra("ApiResponseErrorMsg", errorMsg);
	    		intent.putExtra("ApiResponseCode", errorCode);
	    		if(context == null)
	    			return null;
	    		// Execution then continues to the return below, so a failure code still yields a
	    		// list, holding only entries from elements whose code was "00".
	    		context.sendBroadcast(intent);  
         }
         
         

         // return array
         if(isCashCoupon)
        	 return cashCouponArray;
         else	
        	 return couponArray;
		} 
		catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are both IOException subclasses,
			// so their clauses must come before the IOException clause to keep their own codes -10
			// and -11.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-10");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
        	intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
    			return null;
			context.sendBroadcast(intent);			
		}catch (SocketTimeoutException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-11");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
        	intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
    			return null;
			context.sendBroadcast(intent);			
		}
		catch (NullPointerException e) {
			// A null reply from HttpConnectUtils or a null Document from the parser would surface
			// here as code -2.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-2");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
        	intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
    			return null;
			context.sendBroadcast(intent);			
		}catch (IOException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-4");
			intent.putExtra("ApiResponseErrorMsg","網路發生錯誤，請稍後再試。(-4)");
        	intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
    			return null;
			context.sendBroadcast(intent);						
		} 
		catch (Exception e) {
			// Anything not caught above, such as a NumberFormatException from the integer parsing,
			// is reported as code -1.
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("ApiResponseCode", "-1");
			intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
        	intent.setAction("API_RESPONSE_CODE_FAILED");
			if(context == null)
    			return null;
			context.sendBroadcast(intent); 
			
		}
		// Reached only after one of the catch clauses has broadcast its failure, because every
		// path through the try block returns on its own.
		return null;
	}

}
