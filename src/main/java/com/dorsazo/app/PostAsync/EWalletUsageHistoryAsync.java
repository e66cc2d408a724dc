/*
 * Fetches one card's e-wallet usage history for a month in the background and turns the server
 * reply into a list of RedeemUsageHistoryItem. The task builds a tagged transaction, URL-encodes
 * it into a SOAP request, sends it through HttpConnectUtils, removes the envelope from the reply,
 * URL-decodes it and parses the TransXML elements with XMLParser. Any failure, whether a non-"00"
 * response code or an exception, is sent as an "API_RESPONSE_CODE_FAILED" broadcast carrying a
 * code and a message. On success the list is returned; after an exception, or a failure code with
 * no context, the result is null.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.RedeemUsageHistoryItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EWalletUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<RedeemUsageHistoryItem>> {

    public Context mContext;

    public String cardNumber;

    public String logonPassword;

    public String yearMonth;

    /**
     * Starts empty and is overwritten only by a non-empty T3920 value, so a failure broadcast may
     * carry an empty message.
     */
    public String errorMsg = "";

    /**
     * Holds the T3900 value of the last TransXML read; it decides whether the failure broadcast is
     * sent.
     */
    public String responseCode;

    /**
     * The constructor stores every request input, so doInBackground needs no arguments.
     */
    public EWalletUsageHistoryAsync(Context mContext, String cardNumber, String logonPassword, String yearMonth) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.yearMonth = yearMonth;
    }

    /**
     * The varargs passed to execute are ignored; the request uses only the values set in the
     * constructor.
     */
    @Override
    public ArrayList<RedeemUsageHistoryItem> doInBackground(String... strings) {
        return checkEWalletUsageHistoryConnect(mContext, cardNumber, logonPassword, yearMonth);
    }

    /**
     * The context supplies the device identifier for tag 4100 and is used to send the failure
     * broadcasts, so a null context suppresses every broadcast.
     */
    private ArrayList<RedeemUsageHistoryItem> checkEWalletUsageHistoryConnect(Context context, String cardNumber, String logonPassword, String yearMonth) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(ConnectData.xmlTag("0100", "0100"));
            stringBuilder.append(ConnectData.xmlTag("0200", cardNumber));
            stringBuilder.append(ConnectData.xmlTag("0232", logonPassword));
            stringBuilder.append(ConnectData.xmlTag("0300", "217600"));
            stringBuilder.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
            stringBuilder.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
            // The period is built as text: the start is yearMonth followed by "01" and the end is
            // yearMonth followed by "31", with no date arithmetic.
            stringBuilder.append(ConnectData.xmlTag("1301", yearMonth + "01"));
            stringBuilder.append(ConnectData.xmlTag("1302", yearMonth + "31"));
            stringBuilder.append(ConnectData.xmlTag("4100", ConnectData.getUDID(context)));
            stringBuilder.append(ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID"));
            stringBuilder.append(ConnectData.xmlTag("5509", "A"));
            String trans = stringBuilder.toString();
            // The whole Trans block is URL-encoded so it travels as plain text inside receiveData
            // instead of as nested elements; the reply is decoded with the same charset further
            // down.
            String xmlResponse = URLEncoder.encode("<Trans>" + trans + "</Trans>", "utf-8");

            StringBuilder xmlStringBuilder = new StringBuilder();
            xmlStringBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlStringBuilder.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            xmlStringBuilder.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlStringBuilder.append("<soap:Body>");
            xmlStringBuilder.append("<ChiefPosService xmlns=\"http://paygate.example/\">");
            xmlStringBuilder.append("<receiveData>").append(xmlResponse).append("</receiveData>");
            xmlStringBuilder.append("</ChiefPosService>");
            xmlStringBuilder.append("</soap:Body>");
            xmlStringBuilder.append("</soap:Envelope>");
            String xml = xmlStringBuilder.toString();
            // The returned string is treated as the raw SOAP reply text.
            xml = HttpConnectUtils.HttpConnectAddSoap(xml);

            // strip the SOAP envelope around the URL-encoded result
            xml = xml.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                            "<soap:Body>" +
                            "<ChiefPosServiceResponse xmlns=\"http://paygate.example/\">" +
                            "<ChiefPosServiceResult>",
                    "");
            // Both removals are literal string matches, so they work only when the server's
            // envelope matches these strings exactly, attribute order included.
            xml = xml.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            String sResult = java.net.URLDecoder.decode(xml, "utf-8");

            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(sResult);

            NodeList nl = doc.getElementsByTagName("TransXML");
            ArrayList<RedeemUsageHistoryItem> list = new ArrayList<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // Each TransXML overwrites the shared field, so with several elements the last
                // one's code decides the check after the loop.
                responseCode = xmlParser.getValue(e, "T3900");
                // A missing or empty code becomes "96", which is later reported as a failure.
                if (responseCode == null || responseCode.equals(""))
                    responseCode = "96";
                String apiError = xmlParser.getValue(e, "T3920");

                if (apiError != null && !apiError.equals(""))
                    errorMsg = apiError;

                // Entries are collected only for a "00" element, so a failing element adds nothing
                // to the list.
                if (responseCode.equals("00")) {
                    // The entry count is taken from e, and each value is read from e by index j.
                    NodeList childnl = e.getElementsByTagName("T5567");
                    if (childnl.getLength() > 0) {
                        for (int j = 0; j < childnl.getLength(); j++) {
                            RedeemUsageHistoryItem item = new RedeemUsageHistoryItem();
                            String tempString = xmlParser.getChildValue(e, "T556701", j);
                            if (tempString != null && !tempString.equals("")) {
                                // Only T556701, T556707, T556708 and T556709 go through
                                // formatTheNumber, and only when non-empty; null or empty values
                                // are stored unchanged.
                                tempString = StringParser.formatTheNumber(tempString);
                            }
                            item.setT556701(tempString);
                            item.setT556702(xmlParser.getChildValue(e, "T556702", j));
                            item.setT556703(xmlParser.getChildValue(e, "T556703", j));
                            item.setT556704(xmlParser.getChildValue(e, "T556704", j));
                            item.setT556705(xmlParser.getChildValue(e, "T556705", j));
                            item.setT556706(xmlParser.getChildValue(e, "T556706", j));

                            tempString = xmlParser.getChildValue(e, "T556707", j);
                            if (tempString != null && !tempString.equals("")) {
                                tempString = StringParser.formatTheNumber(tempString);
                            }
                            item.setT556707(tempString);

                            tempString = xmlParser.getChildValue(e, "T556708", j);
                            if (tempString != null && !tempString.equals("")) {
                                tempString = StringParser.formatTheNumber(tempString);
                            }
                            item.setT556708(tempString);

                            tempString = xmlParser.getChildValue(e, "T556709", j);
                            if (tempString != null && !tempString.equals("")) {
                                tempString = StringParser.formatTheNumber(tempString);
                            }
                            item.setT556709(tempString);
                            item.setT556710(xmlParser.getChildValue(e, "T556710", j));

                            list.add(item);
                        }
                    }
                }
            }
            // With no TransXML element responseCode is still null here, so this call throws
            // NullPointerException and the -2 handler below runs instead.
            if (!responseCode.equals("00")) {
                Intent RespIntent = new Intent();
                RespIntent.setAction("API_RESPONSE_CODE_FAILED");
                RespIntent.putExtra("ApiResponseCode", responseCode);
                RespIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                // With no context the failure cannot be broadcast, so null is returned instead of
                // the list.
                if (context == null) {
                    return null;
                }
                context.sendBroadcast(RespIntent);
            }
            // On success this may be an empty list when the reply held no T5567 entries.
            return list;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-2");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-10");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-11");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-4");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-1");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
            return null;
        }
    }
}
