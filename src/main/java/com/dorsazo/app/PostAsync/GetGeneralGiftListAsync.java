/*
 * Runs a coupon and ticket list query against a SOAP gateway on a background thread and turns the
 * reply into MoreCouponItem objects. The constructor stores the card credentials, count filters,
 * point range and group, and doInBackground hands them to getGeneralGiftListConnect. That method
 * builds a tagged XML message, URL-encodes it into a SOAP envelope, strips the reply envelope,
 * decodes it and walks its TransXML elements. The first element with return code "00" yields the
 * item list and writes any counts into CountItem through static setters. Every other outcome
 * returns null; element failures and caught exceptions also broadcast API_RESPONSE_CODE_FAILED
 * with a code and message when a context is available.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.CountItem;
import com.dorsazo.app.InfoItem.MoreCouponItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Arguments passed to execute are ignored, because every input comes from the constructor; the
 * ArrayList result is the coupon list, or null on any failure.
 */
public class GetGeneralGiftListAsync extends AsyncTask<String, Void, ArrayList> {
    private Context mContext;
    private String cardNumber;
    private String logonPassword;
    /**
     * Both count strings are compared with equals, so a null value throws NullPointerException
     * inside the try and is reported as code -2; empty strings leave the 5596 block out of the
     * request.
     */
    private String total_count_s;
    private String received_count_s;
    /**
     * The request appends "00" to each point, so "100" is sent as "10000".
     */
    private String start_point;
    private String close_point;
    /**
     * A null or empty group leaves the 5549 block out of the request.
     */
    private String showGroup;
    /**
     * Stays set across loop iterations, so a failing element without T3920 text is broadcast with
     * the last non-empty text seen before it, or "" if there was none.
     */
    private String errorMsg = "";

    public GetGeneralGiftListAsync(Context context, String cardNumber, String logonPassword, String total_count_s, String received_count_s, String start_point, String close_point, String showGroup) {
        mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.total_count_s = total_count_s;
        this.received_count_s = received_count_s;
        this.start_point = start_point;
        this.close_point = close_point;
        this.showGroup = showGroup;
    }

    @Override
    public ArrayList doInBackground(String... params) {
        // Runs off the main thread as AsyncTask requires, so only the broadcasts reach the rest of
        // the app from here.
        return getGeneralGiftListConnect(mContext, cardNumber, logonPassword, total_count_s, received_count_s, start_point, close_point, showGroup);
    }


    /**
     * 優惠券/票券清單查詢
     * @return MoreCouponItem 清單，查無成功回應或失敗時為 null
     * */
    private ArrayList<MoreCouponItem> getGeneralGiftListConnect(Context context, String cardNumber, String logonPassword, String total_count_s, String received_count_s, String start_point, String close_point, String showGroup) {
        String returnCode = "";
        try {
            String optShowGroup = "";
            String optCounts = "";

            // The group value is nested one level down: 554907 sits inside a 5549 wrapper.
            if (showGroup != null && !showGroup.equals(""))
                optShowGroup = ConnectData.xmlTag("5549", ConnectData.xmlTag("554907", showGroup));

            // Fields are concatenated in a fixed order with constants as written; time and date
            // are taken at call time, and 4100 holds the value ConnectData.getUDID derives from
            // the context.
            String message = ConnectData.xmlTag("0100", "0100") +
                    ConnectData.xmlTag("0200", cardNumber) +
                    ConnectData.xmlTag("0232", logonPassword) +
                    ConnectData.xmlTag("0300", "247100") +
                    ConnectData.xmlTag("0483", start_point + "00") +
                    ConnectData.xmlTag("0484", close_point + "00") +
                    ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()) +
                    ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()) +
                    ConnectData.xmlTag("4100", ConnectData.getUDID(context)) +
                    ConnectData.xmlTag("4200", "90291319") +
                    ConnectData.xmlTag("4221", "APP") +
                    ConnectData.xmlTag("5509", "A") +
                    optShowGroup;

            //起迄條件一定要一起上傳
            if (!total_count_s.equals("") && !received_count_s.equals(""))
                optCounts = ConnectData.xmlTag("5596", ConnectData.xmlTag("559601", total_count_s) + ConnectData.xmlTag("559603", received_count_s));

            // Empty unless both counts are non-empty, so a 5596 block never carries only one
            // count. A null total_count_s or received_count_s throws before this point and is
            // reported as -2.
            message += optCounts;

            // The Trans root is URL-encoded as UTF-8, so its angle brackets travel as text inside
            // receiveData instead of being parsed as child elements of the envelope.
            String contentXML = "<Trans>" + message + "</Trans>";
            contentXML = URLEncoder.encode(contentXML, "utf-8");

            message = HttpConnectUtils.HttpConnectAddSoap("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://posgateway.example/\"><receiveData>" + contentXML + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>");

            // The prefix is removed only on an exact character match, including its attribute
            // order, which differs from the request envelope.
            message = message.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posgateway.example/\"><ChiefPosServiceResult>", "");
            message = message.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // Reverses the server's URL encoding, leaving plain XML whose TransXML elements are
            // read below.
            String responseMessage = URLDecoder.decode(message, "utf-8");

            XMLParser parser = new XMLParser();
            // Returns every TransXML descendant in document order; an empty list skips the loop
            // and ends at the final return null without any broadcast.
            NodeList loop1 = parser.getDomElement(responseMessage).getElementsByTagName("TransXML");
            ArrayList<MoreCouponItem> results = new ArrayList();

            for (int i = 0; i < loop1.getLength(); i++) {
                Element c1 = (Element) loop1.item(i);
                // T3900 is the return code; only "00" counts as success.
                returnCode = parser.getValue(c1, "T3900");
                if (returnCode != null && returnCode.equals("00")) {
                    NodeList loop2 = c1.getElementsByTagName("T5549");
                    // Each T5549 occurrence becomes one item, and index j selects the matching
                    // occurrence of every child tag read from c1 below.
                    if (loop2.getLength() > 0) {
                        for (int j = 0; j < loop2.getLength(); j++) {
                            MoreCouponItem mMoreCouponItem = new MoreCouponItem();
                            String t554901 = parser.getChildValue(c1, "T554901", j);
                            String t554902 = parser.getChildValue(c1, "T554902", j);
                            String t554903 = parser.getChildValue(c1, "T554903", j);
                            String t554904 = parser.getChildValue(c1, "T554904", j);
                            String t554905 = parser.getChildValue(c1, "T554905", j);
                            String t554906 = parser.getChildValue(c1, "T554906", j);
                            String t554907 = parser.getChildValue(c1, "T554907", j);
                            String t554908 = parser.getChildValue(c1, "T554908", j);
                            String t554909 = parser.getChildValue(c1, "T554909", j);
                            String t554910 = parser.getChildValue(c1, "T554910", j);
                            String t554911 = parser.getChildValue(c1, "T554911", j);
                            String t554912 = parser.getChildValue(c1, "T554912", j);
                            String t554913 = parser.getChildValue(c1, "T554913", j);
                            String t554914 = parser.getChildValue(c1, "T554914", j);
                            String t554915 = parser.getChildValue(c1, "T554915", j);
                            String t554916 = parser.getChildValue(c1, "T554916", j);
                            String t554917 = parser.getChildValue(c1, "T554917", j);
                            String t554918 = parser.getChildValue(c1, "T554918", j);
                            String t554922 = parser.getChildValue(c1, "T554922", j);
                            String t554930 = parser.getChildValue(c1, "T554930", j);
                            String t554931 = parser.getChildValue(c1, "T554931", j);
                            String t554936 = parser.getChildValue(c1, "T554936", j);
                            String t554937 = parser.getChildValue(c1, "T554937", j);

                            mMoreCouponItem.setT554901(t554901);
                            mMoreCouponItem.setT554902(t554902);
                            mMoreCouponItem.setT554903(t554903);
                            mMoreCouponItem.setT554904(t554904);
                            mMoreCouponItem.setT554905(t554905);
                            mMoreCouponItem.setT554906(t554906);
                            mMoreCouponItem.setT554907(t554907);
                            mMoreCouponItem.setT554908(t554908);
                            mMoreCouponItem.setT554909(t554909);
                            mMoreCouponItem.setT554910(t554910);
                            mMoreCouponItem.setT554911(t554911);
                            mMoreCouponItem.setT554912(t554912);
                            mMoreCouponItem.setT554913(t554913);
                            mMoreCouponItem.setT554914(t554914);
                            mMoreCouponItem.setT554915(t554915);
                            mMoreCouponItem.setT554916(t554916);
                            mMoreCouponItem.setT554917(t554917);
                            mMoreCouponItem.setT554918(t554918);
                            mMoreCouponItem.setT554922(t554922);
                            mMoreCouponItem.setT554930(t554930);
                            mMoreCouponItem.setT554931(t554931);
                            mMoreCouponItem.setT554936(t554936);
                            mMoreCouponItem.setT554937(t554937);

                            // Items keep the order of the T5549 blocks in the response.
                            results.add(mMoreCouponItem);
                        }
                    }

                    // T5596 carries the counts; the values are not added to results but stored in
                    // CountItem.
                    NodeList loop3 = c1.getElementsByTagName("T5596");
                    if (loop3.getLength() > 0) {
                        for (int k = 0; k < loop3.getLength(); k++) {
                            String T559601 = parser.getChildValue(c1, "T559601", k);
                            String T559602 = parser.getChildValue(c1, "T559602", k);
                            String T559603 = parser.getChildValue(c1, "T559603", k);
                            String T559604 = parser.getChildValue(c1, "T559604", k);

                            // Values rejected by StringCheck.checkIsNumber become 0, so "12" gives
                            // 12 while a missing tag does not stop the parse.
                            int int_t559601 = StringCheck.checkIsNumber(T559601) ? Integer.valueOf(T559601).intValue() : 0;
                            int int_t559602 = StringCheck.checkIsNumber(T559602) ? Integer.valueOf(T559602).intValue() : 0;
                            int int_t559603 = StringCheck.checkIsNumber(T559603) ? Integer.valueOf(T559603).intValue() : 0;
                            int int_t559604 = StringCheck.checkIsNumber(T559604) ? Integer.valueOf(T559604).intValue() : 0;

                            // CountItem is set through static setters, so with several T5596
                            // blocks each pass overwrites the previous one and the last block
                            // wins.
                            CountItem.setTotal_count(int_t559601);
                            CountItem.setSent_count(int_t559602);
                            CountItem.setReceived_count(int_t559603);
                            CountItem.setRecord_count(int_t559604);
                        }
                    }

                    // 第一筆成功回應即回傳結果
                    return results;
                }

                // A missing or empty code becomes "96", so the broadcast always carries a
                // non-empty code.
                if (returnCode == null || returnCode.equals("")) {
                    returnCode = "96";
                }

                String errorText = parser.getValue(c1, "T3920");
                if (errorText != null && !errorText.equals("")) {
                    errorMsg = errorText;
                }

                if (!returnCode.equals("00")) {
                    // Receivers read the ApiResponseCode and ApiResponseErrorMsg extras from this
                    // action.
                    Intent intent = new Intent();
                    intent.setAction("API_RESPONSE_CODE_FAILED");
                    intent.putExtra("ApiResponseCode", returnCode);
                    intent.putExtra("ApiResponseErrorMsg", errorMsg);
                    // With no context the method returns at the first failing element; with a
                    // context the loop goes on, so each failing element sends its own broadcast
                    // and a later success still returns a list.
                    if (context == null) {
                        return null;
                    }
                    context.sendBroadcast(intent);
                }
            }

            // Reached when the response has no TransXML element or none of them reported "00".
            return null;

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are subclasses of IOException, so
            // their handlers must come before the IOException one or the compiler rejects them as
            // unreachable.
            e.printStackTrace();
            // A protocol failure is reported as -10; each handler puts its code in both the code
            // extra and the message text.
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
                return null;
            }
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A socket timeout is reported as -11.
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
                return null;
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // Any other I/O failure is reported as -4, including UnsupportedEncodingException from
            // the UTF-8 encode and decode calls.
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
                return null;
            }
            return null;
        } catch (NullPointerException e) {
            // A null count string is one input that ends here as -2.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
                return null;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            // Any remaining exception, such as a NumberFormatException from Integer.valueOf, is
            // reported as -1.
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(intent);
                return null;
            }
            return null;
        }
    }
}
