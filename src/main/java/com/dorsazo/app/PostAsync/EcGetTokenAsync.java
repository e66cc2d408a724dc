/*
 * Requests a token and terminal ID for a card in the background and stores them in shared
 * preferences through SharePreferencesUtility. The transaction is URL-encoded into a SOAP request,
 * sent through HttpConnectUtils, stripped of its envelope, decoded and parsed with XMLParser. A
 * "00" code saves T3700 as the token and T4100 as the terminal ID, while any other code clears
 * both to "". Failure codes and exceptions are sent as "API_RESPONSE_CODE_FAILED" broadcasts, and
 * the task returns nothing.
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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EcGetTokenAsync extends AsyncTask<String, Void, Void> {

    private Context mContext;

    private String cardNumber;

    private String logonPassword;

    /**
     * Stays empty unless a TransXML carries a non-empty T3920.
     */
    private String errorMsg = "";

    /**
     * Holds the T3900 value of the last TransXML parsed; it stays null when the reply has no
     * TransXML.
     */
    private String errorCode;

    public EcGetTokenAsync(Context context, String cardNumber, String logonPassword) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
    }

    /**
     * The varargs are ignored and the result is always null, so callers see the outcome only
     * through shared preferences and broadcasts.
     */
    @Override
    public Void doInBackground(String... strings) {
        ecGetTokenConnect(mContext, cardNumber, logonPassword);
        return null;
    }

    private void ecGetTokenConnect(Context context, String cardNumber, String logonPassword) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(ConnectData.xmlTag("0100", "0100"));
            stringBuilder.append(ConnectData.xmlTag("0200", cardNumber));
            stringBuilder.append(ConnectData.xmlTag("0232", logonPassword));
            // Apart from this code, the request differs from the usage-history request only by the
            // added 5520 "APP" tag and by having no date range.
            stringBuilder.append(ConnectData.xmlTag("0300", "390018"));
            stringBuilder.append(ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()));
            stringBuilder.append(ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()));
            stringBuilder.append(ConnectData.xmlTag("4100", ConnectData.getUDID(context)));
            stringBuilder.append(ConnectData.xmlTag("5509", "A"));
            stringBuilder.append(ConnectData.xmlTag("4200", "YOUR_MERCHANT_ID"));
            stringBuilder.append(ConnectData.xmlTag("5520", "APP"));
            String trans = stringBuilder.toString();
            // URL-encoded so the Trans block travels as text inside receiveData; it is decoded the
            // same way after the reply is stripped.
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
            xml = xml.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            String sResult = java.net.URLDecoder.decode(xml, "utf-8");

            XMLParser xmlParser = new XMLParser();
            Document doc = xmlParser.getDomElement(sResult);

            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // Unlike the usage-history task, no "96" default is applied here; an empty or
                // missing code is handled after the loop.
                errorCode = xmlParser.getValue(e, "T3900");
                String apiError = xmlParser.getValue(e, "T3920");
                if (apiError != null && !apiError.equals(""))
                    errorMsg = apiError;
                // Storing on success and clearing on failure means a failed request leaves an
                // empty token and terminal ID in preferences, not earlier values.
                if (errorCode.equals("00")) {
                    String ecToken = xmlParser.getValue(e, "T3700");
                    SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcToken, ecToken);
                    String ecTermID = xmlParser.getValue(e, "T4100");
                    SharePreferencesUtility.setEcTermID(context, SharedFunctions.mEcTermID, ecTermID);
                } else {
                    SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcToken, "");
                    SharePreferencesUtility.setEcTermID(context, SharedFunctions.mEcTermID, "");
                }
            }
            // Only the last element's code is checked; a reply with no TransXML leaves errorCode
            // null, so nothing is stored or cleared and "96" is broadcast.
            if (errorCode != null && !errorCode.equals("")) {
                if (!errorCode.equals("00")) {
                    Intent RespIntent = new Intent();
                    RespIntent.setAction("API_RESPONSE_CODE_FAILED");
                    RespIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                    RespIntent.putExtra("ApiResponseCode", errorCode);
                    if (context != null) {
                        context.sendBroadcast(RespIntent);
                    }
                }
            } else {
                errorCode = "96";
                Intent RespIntent = new Intent();
                RespIntent.setAction("API_RESPONSE_CODE_FAILED");
                RespIntent.putExtra("ApiResponseErrorMsg", errorMsg);
                RespIntent.putExtra("ApiResponseCode", errorCode);
                if (context != null) {
                    context.sendBroadcast(RespIntent);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-10");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-11");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-2");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-4");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent RespIntent = new Intent();
            RespIntent.putExtra("ApiResponseCode", "-1");
            RespIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            RespIntent.setAction("API_RESPONSE_CODE_FAILED");
            if (context != null) {
                context.sendBroadcast(RespIntent);
            }
        }
    }
}
