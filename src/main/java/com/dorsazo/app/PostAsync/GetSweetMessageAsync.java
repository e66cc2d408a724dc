/*
 * Asks the same SOAP service for promotion messages tied to a card and a location, and returns
 * them joined into one string. The request is a tagged XML transaction URL-encoded into a SOAP
 * envelope; the reply is stripped of its envelope, URL-decoded and parsed for TransXML elements.
 * On code "00" the non-empty T5572 texts are concatenated and also stored in the static
 * GlobalData.MemberPromotionMessage, where other code can read them. Failure codes and caught
 * exceptions are reported by broadcasting API_RESPONSE_CODE_FAILED with a code and a message.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.GlobalData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetSweetMessageAsync extends AsyncTask<String, Void, String> {

    private Context mContext;
    /**
     * Holds the last T3900 value read. It is null until a TransXML element is parsed, and becomes
     * "96" when the reply carries no usable code.
     */
    private String errorCode;
    /**
     * Replaced only by non-empty T3920 text, so it stays empty when the server sends no message.
     */
    private String errorMsg = "";
    private String cardNumber;
    private String latlng;
    private boolean isCashCoupon;
    private String logonPassword;

    /**
     * Stores the inputs; unlike the restaurant task, the password arrives as an argument instead
     * of being read from shared preferences.
     */
    public GetSweetMessageAsync(Context context, String cardNumber, String logonPassword, boolean isCashCoupon, String latlng) {
        this.mContext = context;
        this.cardNumber = cardNumber;
        this.logonPassword = logonPassword;
        this.isCashCoupon = isCashCoupon;
        this.latlng = latlng;
    }

    @Override
    public String doInBackground(String... params) {
        // The execute arguments are ignored; all inputs come from the constructor.
        String sweetMessage = getSweetMessageConnect(mContext, cardNumber, logonPassword, isCashCoupon ,latlng);

        return sweetMessage;
    }

    private String getSweetMessageConnect(Context context, String cardNumber, String passWord, boolean isCashCoupon, String latlng) {
        // Starts empty, so the method returns "" rather than null when no message is found. It is
        // declared outside the element loop, so messages from several TransXML elements
        // accumulate.
        String promotionMessage = "";

        //xml send transaction
        String sendTrans = "";

        try {

            sendTrans += ConnectData.xmlTag("0100", "0100");
            sendTrans += ConnectData.xmlTag("0200", cardNumber); //交易卡號
            sendTrans += ConnectData.xmlTag("0232", passWord); //查詢使用密碼
            sendTrans += ConnectData.xmlTag("0300", "207100"); //交易別代碼

            sendTrans += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString()); //資料輸入時間
            sendTrans += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString()); //資料輸入日期
            sendTrans += ConnectData.xmlTag("4100", ConnectData.getUDID(context)); //編碼A
            sendTrans += ConnectData.xmlTag("4200", "YOUR_MERCHANT_CODE"); //編碼B
            // The latlng string is sent as given under tag 4111; its format is not checked here.
            sendTrans += ConnectData.xmlTag("4111", latlng);
            sendTrans += ConnectData.xmlTag("5509", "A"); //資料來源（客戶）

            // URL-encoding keeps the inner XML from being read as SOAP markup; the reply payload
            // is decoded the same way below.
            String xmlTrans1 = URLEncoder.encode("<Trans>" + sendTrans + "</Trans>", "utf-8");
            String xmlTrans2 = HttpConnectUtils.HttpConnectAddSoap(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                            "<soap:Body>" +
                            "<ChiefPosService xmlns=\"http://posservice.example/\">" +
                            "<receiveData>" + xmlTrans1 + "</receiveData>" +
                            "</ChiefPosService>" +
                            "</soap:Body>" +
                            "</soap:Envelope>"
            );
            // Removes the reply envelope by exact text match. Any difference in attribute order or
            // spacing leaves the wrapper in place for the parser.
            xmlTrans2 = xmlTrans2.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posservice.example/\"><ChiefPosServiceResult>","");
            xmlTrans2 = xmlTrans2.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>","");

            String xmlTrans3 = URLDecoder.decode(xmlTrans2, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlTrans3);
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {

                Element e = (Element) nl.item(i);

                //回應代碼
                errorCode = parser.getValue(e, "T3900");
                String T3920 = parser.getValue(e, "T3920");
                if (T3920 != null && !T3920.equals("")) {
                    errorMsg = T3920;
                }

                // A missing T3900 leaves errorCode null, so this call throws NullPointerException
                // and the task ends through the -2 handler.
                if (errorCode.equals("00")) {

                    // The count is taken from e, and each message is read from e at index p.
                    NodeList nlPromotionMessage = e.getElementsByTagName("T5572");
                    if (nlPromotionMessage.getLength() > 0) {
                        for (int p = 0; p < nlPromotionMessage.getLength(); p++){
                            String promotionMsg = parser.getChildValue(e, "T5572", p);

                            if (promotionMsg != null && !promotionMsg.equals("")) {
                                // Each non-empty message is followed by a blank line. For messages
                                // "A" and "B" the result is "A\n\nB\n\n", with the trailing
                                // separator included.
                                promotionMessage += promotionMsg + "\n\n";
                            }

                        }
                    }

                    // Written only for a "00" element, overwriting any earlier value in this
                    // shared static field. Under any other code it keeps whatever it held before.
                    GlobalData.MemberPromotionMessage = promotionMessage;
                }
            }

            // A reply with no TransXML element leaves errorCode null, but this null check sends it
            // to the else branch. That branch reports code "96" instead of throwing.
            if (errorCode != null && !errorCode.equals("")) {
                if (!errorCode.equals("00")) {
                    Intent intent = new Intent();
                    intent.setAction("API_RESPONSE_CODE_FAILED");
                    intent.putExtra("ApiResponseErrorMsg", errorMsg);
                    intent.putExtra("ApiResponseCode", errorCode);
                    if (context == null) {
                        return null;
                    }
                    context.sendBroadcast(intent);
                }
            } else {
                errorCode = "96";

                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                intent.putExtra("ApiResponseCode", errorCode);
                if (context == null) {
                    return null;
                }
                context.sendBroadcast(intent);
            }

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException extend IOException, so their
            // handlers must precede its handler. Every handler broadcasts its own negative code
            // and returns null.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null) {
                return null;
            }
            context.sendBroadcast(intent);
            return null;
        }

        // After a non-"00" broadcast with a context present, this still returns promotionMessage,
        // so the return value alone does not show that the call failed.
        return promotionMessage;
    }

}
