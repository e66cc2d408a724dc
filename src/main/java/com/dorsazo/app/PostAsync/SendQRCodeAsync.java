/*
 * Sends a transaction built from a card number, a logon password and two caller strings to the
 * SOAP service, then reports the reply by a broadcast within the app's own package.
 * currentReceiptDetailConnect runs on the background thread and stores the reply code in
 * resultCode. For code "00" it also copies selected child values of T5532, T5538 and T5549 into a
 * map kept in hashMap. onPostExecute reads those two fields and sends RECEIPT_UPDATE_RESULT,
 * carrying the map on success or errorMsg otherwise. A thrown exception is reported at once as
 * API_RESPONSE_CODE_FAILED with a negative code, and RECEIPT_UPDATE_RESULT still follows.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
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

public class SendQRCodeAsync extends AsyncTask<String, Void, Void> {
    private Context mContext;

    /**
     * Null until a TransXML element is read; only the exact value "00" makes onPostExecute send
     * the map.
     */
    private String resultCode;
    private String errorMsg = "";
    /**
     * Assigned only when the try block completes, so it stays null after an exception; the else
     * branch of onPostExecute never reads it.
     */
    private HashMap<String, String> hashMap;
    /**
     * firstString is sent as tag 5575 and secondString as tag 5503, while logonPassword goes out
     * as tag 0232.
     */
    private String firstString, secondString, cardNumber, logonPassword;

    public SendQRCodeAsync(Context mContext, String cardNumber, String logonPassword, String firstString, String secondString) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.firstString = firstString;
        this.secondString = secondString;
    }

    @Override
    public Void doInBackground(String... params) {

        // The returned map is dropped here; onPostExecute gets it through the hashMap field
        // instead.
        currentReceiptDetailConnect(mContext, cardNumber, logonPassword, firstString, secondString);
        return null;

    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (resultCode != null && resultCode.equals("00")) {

            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", resultCode);
            // HashMap implements Serializable, so putExtra takes its Serializable overload here.
            intent.putExtra("QRCodeScanResult", hashMap);
            intent.setAction("RECEIPT_UPDATE_RESULT");
            if (mContext == null) {
                return;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);

        } else {

            // Reached for any code other than "00". It is also reached with a null code when no
            // TransXML element came back or an exception was thrown before a code was set, so
            // after such a failure the receiver sees both API_RESPONSE_CODE_FAILED and this
            // intent.
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", resultCode);
            intent.putExtra("ApiResponseErrorMsg", errorMsg);
            intent.setAction("RECEIPT_UPDATE_RESULT");
            if (mContext == null) {
                return;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);

        }
    }

    /**
     * Returns the filled map, or null after any caught exception; each handler broadcasts its
     * failure code first unless mContext is null.
     */
    private HashMap<String, String> currentReceiptDetailConnect(Context mContext, String cardNumber,
                                                                String logonPassword, String firstString,
                                                                String secondString) {
        try {

            String msgtype = "0100";
            String procCode = "249271";
            String orderType = "APP-GAME";
            String transmissionTime = ConnectData.getCurrentTimeString();
            String localTransTime = ConnectData.getCurrentDateString();
            String uuid = ConnectData.getUDID(mContext);
            String mrn = "90291319";
            String expiryDate = secondString;
            String notfTag = "A";
            String apiStrKey = firstString;

            // Tags are appended in this fixed order inside the Trans element; the URL-encoded
            // result is placed in receiveData below.
            String msgData = ConnectData.xmlTag("0100", msgtype) + ConnectData.xmlTag("0200", cardNumber) + ConnectData.xmlTag("0232", logonPassword) + ConnectData.xmlTag("0300", procCode) + ConnectData.xmlTag("1200", transmissionTime) + ConnectData.xmlTag("1300", localTransTime) + ConnectData.xmlTag("4100", uuid) + ConnectData.xmlTag("4200", mrn) + ConnectData.xmlTag("4221", orderType) + ConnectData.xmlTag("5503", expiryDate) + ConnectData.xmlTag("5509", notfTag) + ConnectData.xmlTag("5575", apiStrKey);
            String sMsg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + msgData + "</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            String response = HttpConnectUtils.HttpConnectAddSoap(sMsg);
            // Strips the SOAP wrapper by exact text match and URL-decodes the rest; a null
            // response throws NullPointerException here and is reported as -2.
            response = URLDecoder.decode(response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""), "utf-8");
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(response); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");

            // One map collects values from every TransXML element and every group, so a later put
            // with the same key replaces an earlier one.
            HashMap<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String respCode = parser.getValue(e, "T3900");
                String tag = "";
                // Each element overwrites resultCode, so the last TransXML element decides the
                // outcome; a missing or empty T3900 becomes "96".
                resultCode = respCode;
                if (resultCode == null || resultCode.equals("")) {
                    resultCode = "96";
                }
                String apiResponseErrorMsg = parser.getValue(e, "T3920");

                if (apiResponseErrorMsg != null && !apiResponseErrorMsg.equals("")) {
                    errorMsg = apiResponseErrorMsg;
                }

                if (resultCode != null && !resultCode.equals("")) {

                    if (resultCode.equals("00")) {
                        // The counts come from the current element e, and values are read from e
                        // using the same index.
                        NodeList T5549 = e.getElementsByTagName("T5549");
                        NodeList T5538 = e.getElementsByTagName("T5538");
                        NodeList T5532 = e.getElementsByTagName("T5532");
                        // Only the last index of each group survives in the map: with two T5532
                        // entries, j=0 stores its values and j=1 then replaces them.
                        if (T5532.getLength() > 0) {

                            for (int j = 0; j < T5532.getLength(); j++) {

                                String descrption = parser.getChildValue(e, "T553206", j);
                                String activeStatus = parser.getChildValue(e, "T553202", j);
                                String T553206 = StringCheck.checkStringNotNull(descrption);
                                String T553202 = StringCheck.checkStringNotNull(activeStatus);
                                // The tag key is overwritten by each group in turn, so it names
                                // the last non-empty group in the order T5532, T5538, T5549. For
                                // example, a reply with T5532 and T5549 ends with tag "T5549" plus
                                // the keys T553202, T553206 and T554913.
                                tag = "T5532";
                                map.put("tag", tag);
                                map.put("T553202", T553202);
                                map.put("T553206", T553206);
                            }
                        }
                        if (T5538.getLength() > 0) {

                            for (int j = 0; j < T5538.getLength(); j++) {

                                // These five keys are put only when the code is "00" and T5538 is
                                // present, so their presence in the map cannot be assumed.
                                String rechargeTag = parser.getChildValue(e, "T553805", j);
                                String originLoginName = parser.getChildValue(e, "T553809", j);
                                String transAmount = parser.getChildValue(e, "T553810", j);
                                String originRoleID = parser.getChildValue(e, "T553811", j);
                                String checktransdate = parser.getChildValue(e, "T553814", j);
                                String T553805 = StringCheck.checkStringNotNull(rechargeTag);
                                String T553809 = StringCheck.checkStringNotNull(originLoginName);
                                String T553810 = StringCheck.checkStringNotNull(transAmount);
                                String T553811 = StringCheck.checkStringNotNull(originRoleID);
                                String T553814 = StringCheck.checkStringNotNull(checktransdate);

                                tag = "T5538";
                                map.put("tag", tag);
                                map.put("T553805", T553805);
                                map.put("T553809", T553809);
                                map.put("T553810", T553810);
                                map.put("T553811", T553811);
                                map.put("T553814", T553814);
                            }
                        }
                        if (T5549.getLength() > 0) {

                            for (int k = 0; k < T5549.getLength(); k++) {

                                String rechargeLimitAmount = parser.getChildValue(e, "T554913", k);
                                String T554913 = StringCheck.checkStringNotNull(rechargeLimitAmount);
                                tag = "T5549";
                                map.put("tag", tag);
                                // T554913 is the only value kept from a T5549 entry.
                                map.put("T554913", T554913);

                            }
                        }


                    }

                } else {
                    resultCode = "96";
                }
            }

            // For a code other than "00" no group is read and the map stays empty, but it is still
            // stored and returned.
            hashMap = map;
            return map;

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException and must be
            // caught before it; IOException then covers the other I/O failures with -4.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            // Without a context nothing is broadcast and the method just returns null.
            if (mContext == null) {
                return null;
            }
            intent.setPackage(mContext.getPackageName());
            // Sent from the background thread; onPostExecute still runs afterwards with hashMap
            // left null.
            mContext.sendBroadcast(intent);
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return null;
        } catch (NullPointerException e) {
            // NullPointerException is listed before Exception so it keeps its own code, -2.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return null;
        } catch (Exception e) {
            // Any exception not matched above is reported as -1.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return null;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return null;
        }
    }

}
