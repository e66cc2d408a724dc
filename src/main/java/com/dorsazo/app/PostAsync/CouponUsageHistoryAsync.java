/*
 * Fetches a member's coupon usage history on an AsyncTask background thread and returns it as
 * CouponUsageHistoryItem rows. The request is a Trans XML payload of tagged fields, URL-encoded
 * inside a SOAP envelope and posted through HttpConnectUtils. The reply has its envelope text
 * removed, is URL-decoded and is parsed by XMLParser, with each T5549 element under a successful
 * TransXML element becoming one row. The code in T3900 decides success: anything other than "00"
 * is broadcast as API_RESPONSE_CODE_FAILED, and so is each caught exception, with its own negative
 * code. The public responseCode and responseMessage fields keep the outcome for callers after the
 * run.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.CouponUsageHistoryItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CouponUsageHistoryAsync extends AsyncTask<String, Void, ArrayList<CouponUsageHistoryItem>> {
    public String accountNo;
    public String institutionCode;
    public String memberId;
    /**
     * Used to read the device id for tag 4100 and to send failure broadcasts. When it is null,
     * failures give a null result instead of a broadcast.
     */
    public Context context;
    /**
     * Stays null until a TransXML element is read. An empty or absent T3900 becomes "96".
     */
    public String responseCode;
    /**
     * Holds the latest non-empty T3920 text. The empty default keeps the failure broadcast from
     * carrying null.
     */
    public String responseMessage = "";

    public CouponUsageHistoryAsync(Context c, String accountNo, String institutionCode, String memberId) {
        this.context = c;
        this.accountNo = accountNo;
        this.institutionCode = institutionCode;
        this.memberId = memberId;
    }

    @Override
    public ArrayList<CouponUsageHistoryItem> doInBackground(String... urls) {
        // Runs on the background thread. The varargs are ignored in favour of the constructor
        // fields.
        return checkCouponUsageHistoryConnect(context, accountNo, institutionCode, memberId);
    }


    private ArrayList<CouponUsageHistoryItem> checkCouponUsageHistoryConnect(Context c, String accountNo, String institutionCode, String memberId) {
        try {
            String srcXML = "";
            srcXML += ConnectData.xmlTag("0100", "0100");
            srcXML += ConnectData.xmlTag("0200", accountNo);
            srcXML += ConnectData.xmlTag("0232", institutionCode);
            // This 0300 value is the only request field that differs from
            // CouponObtainHistoryAsync. Building, parsing and error handling otherwise match that
            // task.
            srcXML += ConnectData.xmlTag("0300", "200173");
            // The time and date are read while the request is built, so each execution sends fresh
            // values.
            srcXML += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            srcXML += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            srcXML += ConnectData.xmlTag("1304", memberId);
            srcXML += ConnectData.xmlTag("4100", ConnectData.getUDID(c));
            srcXML += ConnectData.xmlTag("4200", "90291319");
            srcXML += ConnectData.xmlTag("5509", "A");

            String xmlString = "<Trans>" + srcXML + "</Trans>";
            // The encoded payload sits as plain text inside receiveData. Without URLEncoder, its
            // markup would become part of the SOAP body.
            String soapRequestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://service.example/\"><receiveData>"
                    + URLEncoder.encode(xmlString, "utf-8") + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

            String response = HttpConnectUtils.HttpConnectAddSoap(soapRequestData);
            // strip the SOAP envelope before decoding the payload
            response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"" + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://service.example/\"><ChiefPosServiceResult>", "");
            // Both replace calls must match the server's envelope text exactly. If either misses,
            // the leftover wrapper is decoded and parsed along with the payload.
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // The payload is decoded only after the wrapper is gone. Any + in the reply becomes a
            // space.
            response = URLDecoder.decode(response, "utf-8");

            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(response);
            // getElementsByTagName searches the whole tree, so TransXML elements at any depth are
            // visited in document order.
            NodeList nl = doc.getElementsByTagName("TransXML");

            ArrayList<CouponUsageHistoryItem> couponUsageHistoryList = new ArrayList<CouponUsageHistoryItem>();

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                responseCode = parser.getValue(e, "T3900");
                // For example, a TransXML whose T3900 comes back null or "" gets "96". That fails
                // the "00" check and is broadcast as the code.
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }

                String tempMessage = parser.getValue(e, "T3920");
                // Messages from earlier elements survive unless a later element has its own
                // non-empty T3920.
                if (tempMessage != null && !tempMessage.equals("")) {
                    responseMessage = tempMessage;
                }

                if (responseCode.equals("00")) {

                    // The number of rows comes from the T5549 elements inside e, and each value is
                    // read from e by index j.
                    NodeList nl1 = e.getElementsByTagName("T5549");

                    if (nl1.getLength() > 0) {

                        // The count covers T5549 elements at any depth under e, because
                        // getElementsByTagName searches descendants, not only direct children.
                        for (int j = 0; j < nl1.getLength(); j++) {
                            CouponUsageHistoryItem couponUsageHistoryItem = new CouponUsageHistoryItem();

                            couponUsageHistoryItem.setT554901(parser.getChildValue(e, "T554901", j));
                            couponUsageHistoryItem.setT554902(parser.getChildValue(e, "T554902", j));
                            // Only non-empty values of T554903, T554904 and T554905 are passed to
                            // StringParser.formatTheNumber; a null or empty value is stored as
                            // read.
                            String temp = parser.getChildValue(e, "T554903", j);
                            if (temp != null && !temp.equals("")) {
                                temp = StringParser.formatTheNumber(temp);
                            }
                            couponUsageHistoryItem.setT554903(temp);
                            temp = parser.getChildValue(e, "T554904", j);
                            if (temp != null && !temp.equals("")) {
                                temp = StringParser.formatTheNumber(temp);
                            }
                            couponUsageHistoryItem.setT554904(temp);
                            temp = parser.getChildValue(e, "T554905", j);
                            if (temp != null && !temp.equals("")) {
                                temp = StringParser.formatTheNumber(temp);
                            }
                            couponUsageHistoryItem.setT554905(temp);
                            couponUsageHistoryItem.setT554906(parser.getChildValue(e, "T554906", j));
                            couponUsageHistoryItem.setT554907(parser.getChildValue(e, "T554907", j));
                            couponUsageHistoryItem.setT554908(parser.getChildValue(e, "T554908", j));
                            couponUsageHistoryItem.setT554909(parser.getChildValue(e, "T554909", j));
                            couponUsageHistoryItem.setT554910(parser.getChildValue(e, "T554910", j));
                            couponUsageHistoryItem.setT554911(parser.getChildValue(e, "T554911", j));
                            couponUsageHistoryItem.setT554912(parser.getChildValue(e, "T554912", j));
                            couponUsageHistoryItem.setT554913(parser.getChildValue(e, "T554913", j));
                            couponUsageHistoryItem.setT554914(parser.getChildValue(e, "T554914", j));
                            couponUsageHistoryItem.setT554915(parser.getChildValue(e, "T554915", j));
                            couponUsageHistoryItem.setT554916(parser.getChildValue(e, "T554916", j));
                            couponUsageHistoryItem.setT554917(parser.getChildValue(e, "T554917", j));
                            couponUsageHistoryItem.setT554918(parser.getChildValue(e, "T554918", j));

                            // Only the tags listed here are copied to the item; any other child
                            // tag in the reply is never read.
                            couponUsageHistoryItem.setT554922(parser.getChildValue(e, "T554922", j));

                            couponUsageHistoryItem.setT554930(parser.getChildValue(e, "T554930", j));
                            couponUsageHistoryItem.setT554931(parser.getChildValue(e, "T554931", j));

                            couponUsageHistoryItem.setT554936(parser.getChildValue(e, "T554936", j));
                            couponUsageHistoryItem.setT554937(parser.getChildValue(e, "T554937", j));
                            couponUsageHistoryItem.setT554938(parser.getChildValue(e, "T554938", j));

                            // Rows keep document order, one per T5549 element. A "00" element
                            // without T5549 children adds none, so success can still return an
                            // empty list.
                            couponUsageHistoryList.add(couponUsageHistoryItem);
                        }
                    }
                }
            }

            // With no TransXML element in the reply, responseCode is still null here. The equals
            // call then throws NullPointerException and ends in the -2 handler.
            if (!responseCode.equals("00")) {
                Intent tempbroadCaseIntent = new Intent();
                tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
                tempbroadCaseIntent.putExtra("ApiResponseCode", responseCode);
                tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", responseMessage);
                // With a context, the list built so far is returned after the broadcast. With no
                // context, the caller gets null instead.
                if (c != null) {
                    c.sendBroadcast(tempbroadCaseIntent);
                } else {
                    return null;
                }
            }
            return couponUsageHistoryList;
        } catch (NullPointerException e) {
            // Every handler prints the stack trace and broadcasts the same action, with its own
            // code and a fixed message that ends with that code.
            e.printStackTrace();
            Intent tempbroadCaseIntent = new Intent();
            tempbroadCaseIntent.putExtra("ApiResponseCode", "-2");
            tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-2)");
            tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                c.sendBroadcast(tempbroadCaseIntent);
            } else {
                return null;
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so their
            // handlers must stay above the IOException one, and that one above Exception; the
            // compiler rejects a subtype handler placed after its supertype.
            e.printStackTrace();
            Intent tempbroadCaseIntent = new Intent();
            tempbroadCaseIntent.putExtra("ApiResponseCode", "-10");
            tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-10)");
            tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                c.sendBroadcast(tempbroadCaseIntent);
            } else {
                return null;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent tempbroadCaseIntent = new Intent();
            tempbroadCaseIntent.putExtra("ApiResponseCode", "-11");
            tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-11)");
            tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                c.sendBroadcast(tempbroadCaseIntent);
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Intent tempbroadCaseIntent = new Intent();
            tempbroadCaseIntent.putExtra("ApiResponseCode", "-4");
            tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-4)");
            tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                c.sendBroadcast(tempbroadCaseIntent);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent tempbroadCaseIntent = new Intent();
            tempbroadCaseIntent.putExtra("ApiResponseCode", "-1");
            tempbroadCaseIntent.putExtra("ApiResponseErrorMsg", "\u7db2\u8def\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002(-1)");
            tempbroadCaseIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (c != null) {
                c.sendBroadcast(tempbroadCaseIntent);
            } else {
                return null;
            }
        }

        // Reached only when a handler has broadcast to a non-null context. Together with the early
        // returns, any caught exception gives a null result.
        return null;
    }
}
