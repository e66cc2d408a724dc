/*
 * Fetches a list of coupon entries for a card number and logon password from a SOAP service and
 * returns them as the task result. The background step builds a Trans block of tagged fields and
 * URL-encodes it into the SOAP receiveData element. It then strips the response envelope,
 * URL-decodes the text and parses the TransXML elements. A TransXML with T3900 equal to 00 yields
 * a list built from its T5549 entries. Other codes and every exception are reported through an
 * API_RESPONSE_CODE_FAILED broadcast, and those paths end in a null result.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.InfoItem.ChooseNotFreeDiscountCouponItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetCouponIntervalAsync extends AsyncTask<String, Void, ArrayList>
{
    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    /**
     * Starts empty and is replaced only by a non-empty T3920, so a failure without T3920 is
     * broadcast with an empty message.
     */
    private String errorMsg = "";

    /**
     * All three values are kept for doInBackground; the password is sent in the request body as
     * tag 0232.
     */
    public GetCouponIntervalAsync(Context mContext, String cardNumber, String logonPassword){
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
    }

    private ArrayList<ChooseNotFreeDiscountCouponItem> getCouponIntervalAsyncConnect(Context mContext,
                                                                                     String mCardNumber, String mLogonPassword){
        try{
            String response;
            String strSoapRequest;

            String TransXML;
            String T0100;

            String T0200;//cardNumber
            String T0232;//logonPassword
            String T0300;
            String T1200;
            String T1300;
            String T4100;
            String T4200;
            String T4221;
            String T5509;

            String T554902;
            String T554910;//圖片URL
            String T554913;
            String T554922;
            String T554937;

            T0100 = ConnectData.xmlTag("0100", "0100");
            T0200 = ConnectData.xmlTag("0200", mCardNumber);
            T0232 = ConnectData.xmlTag("0232", mLogonPassword);
            T0300 = ConnectData.xmlTag("0300", "247103");
            T1200 = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            T1300 = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            T4100 = ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
            T4200 = ConnectData.xmlTag("4200", "90291319");
            T4221 = ConnectData.xmlTag("4221", "APP");
            T5509 = ConnectData.xmlTag("5509", "A");

            // The tags are joined in this order into the body of a single Trans element.
            TransXML =
                    T0100 +
                            T0200 +
                            T0232 +
                            T0300 +
                            T1200 +
                            T1300 +
                            T4100 +
                            T4200 +
                            T4221 +
                            T5509;

            // URL-encoding the Trans block as UTF-8 lets it sit as text inside receiveData without
            // adding elements to the envelope.
            strSoapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
                    "<receiveData>" + URLEncoder.encode("<Trans>" + TransXML + "</Trans>", "utf-8") + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            response = HttpConnectUtils.HttpConnectAddSoap(strSoapRequest);
            // Only an exact match of this prefix and of the suffix below is removed; otherwise the
            // envelope text stays in the string that is decoded and parsed.
            response = response.replace
                    ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            response = URLDecoder.decode(response, "utf-8");

            XMLParser xmlParser = new XMLParser();
            Document xmlDoc = xmlParser.getDomElement(response);
            NodeList nodeList = xmlDoc.getElementsByTagName("TransXML");
            // Created before the loop and returned by the first TransXML whose code is 00, so a
            // success with no T5549 entries still returns an empty list rather than null.
            ArrayList<ChooseNotFreeDiscountCouponItem> myList = new ArrayList<ChooseNotFreeDiscountCouponItem>();
            // Elements are handled in order, and after a failing element the loop moves on.
            // Several failing elements therefore send several broadcasts, and a later 00 element
            // can still return a list.
            for(int i=0;i<nodeList.getLength();i++){
                Element e = (Element) nodeList.item(i);
                String responseCode = xmlParser.getValue(e, "T3900");
                if(responseCode != null && responseCode.equals("00")){
                    // getElementsByTagName searches all descendants of e, and its count sets how
                    // many items are built.
                    NodeList nodeListResponse = e.getElementsByTagName("T5549");
                    if(nodeListResponse.getLength() > 0){
                        // The same index j is passed for each of the five tags, so item j takes
                        // the j-th value of each tag as getChildValue resolves it; two T5549
                        // entries build items 0 and 1.
                        for(int j=0;j<nodeListResponse.getLength();j++){
                            ChooseNotFreeDiscountCouponItem mItem = new ChooseNotFreeDiscountCouponItem();
                            T554902 = xmlParser.getChildValue(e, "T554902", j);
                            T554910 = xmlParser.getChildValue(e, "T554910", j);
                            T554913 = xmlParser.getChildValue(e, "T554913", j);
                            T554922 = xmlParser.getChildValue(e, "T554922", j);
                            T554937 = xmlParser.getChildValue(e, "T554937", j);

                            // Values are set as returned, with no check for empty text.
                            mItem.setExpDate(T554902);
                            mItem.setImgUrl(T554910);
                            mItem.setCouponTitle(T554913);
                            mItem.setPointTitle(T554922);
                            mItem.setCounter(T554937);
                            myList.add(mItem);
                        }
                    }
                    return myList;
                }else{//responseCode != "00"
                    // Missing or empty codes become 96, so the broadcast always carries a code.
                    if(responseCode == null || responseCode.equals("")){
                        responseCode = "96";
                    }
                    String errorMsgg = xmlParser.getValue(e, "T3920");
                    if(errorMsgg != null && !errorMsgg.equals("")){
                        errorMsg = errorMsgg;
                    }
                    if(!responseCode.equals("00")){
                        Intent intent = new Intent();
                        intent.setAction("API_RESPONSE_CODE_FAILED");
                        intent.putExtra("ApiResponseCode", responseCode);
                        intent.putExtra("ApiResponseErrorMsg", errorMsg);
                        // With a null context the method returns null at once, leaving any later
                        // TransXML elements unread.
                        if(mContext == null)
                            return null;
                        mContext.sendBroadcast(intent);
                    }
                }
            }
            // Reached when no TransXML element reports 00, including when there are none; the
            // caller then gets null, and with no elements no broadcast is sent.
            return null;
        }catch (ClientProtocolException e1) {
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);
            return null;
        }catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);
            return null;
        }catch (IOException e1) {
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);
            return null;
        }catch (NullPointerException e1) {
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);
            return null;
        } catch (Exception e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return null;
            mContext.sendBroadcast(intent);
            return null;
        }
    }

    @Override
    public ArrayList doInBackground(String... strings) {
        ArrayList myList = getCouponIntervalAsyncConnect(mContext, cardNumber, logonPassword);
        return myList;
    }
}
