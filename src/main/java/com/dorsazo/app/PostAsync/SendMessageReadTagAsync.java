/*
 * Sends one read-tag notification for a card number to the SOAP service on a background thread and
 * reports the outcome by a broadcast limited to the app's own package. sendMessageReadTagConnect
 * builds the request and decodes the reply. It stores the T3900 value, or "96", in responseCode
 * and any non-empty T3920 in errorMsg. onPostExecute then broadcasts both as
 * GET_READ_MESSAGE_RESULT_BS. A thrown exception is instead reported at once, from the background
 * thread, as API_RESPONSE_CODE_FAILED with a negative code chosen by exception type.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SendMessageReadTagAsync extends AsyncTask<String, Void, Void> {
    private Context mContext;
    private String cardNumber;
    private String readTag;
    /**
     * Null until a TransXML element is read, then holds T3900 or "96"; onPostExecute broadcasts
     * only when it is non-null.
     */
    private String responseCode;
    /**
     * Stays empty unless some TransXML element carries a non-empty T3920.
     */
    private String errorMsg = "";

    public SendMessageReadTagAsync(Context mContext, String cardNumber, String readTag) {
        this.mContext = mContext;
        this.cardNumber = cardNumber;
        this.readTag = readTag;
    }

    @Override
    public Void doInBackground(String... params) {
        // The execute arguments are ignored; all inputs come from the constructor fields.
        sendMessageReadTagConnect(mContext, cardNumber, readTag);
        return null;
    }

    /**
     * This always runs after doInBackground. When the request threw, responseCode is still null
     * and nothing is sent here, so the receiver gets only API_RESPONSE_CODE_FAILED.
     */
    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        Intent intent = new Intent();
        intent.setAction("GET_READ_MESSAGE_RESULT_BS");
        intent.putExtra("ApiResponseCode", responseCode);
        intent.putExtra("ApiResponseErrorMsg", errorMsg);
        // With no code or no context, the intent built above is dropped and nothing is sent.
        if (responseCode == null || mContext == null) {
            return;
        }
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void sendMessageReadTagConnect(Context mContext, String cardNumber, String readTag) {
        try {
            String msgtype = "0100";
            String procCode = "952301";
            String transmissionTime = ConnectData.getCurrentTimeString();
            String localTransTime = ConnectData.getCurrentDateString();
            String uuid = ConnectData.getUDID(mContext);
            String mrn = "90291319";
            String notfTag = "A";
            // Each field becomes a numbered tag, appended in this fixed order inside the Trans
            // element built below.
            String msgData = ConnectData.xmlTag("0100", msgtype)
                    + ConnectData.xmlTag("0200", cardNumber)
                    + ConnectData.xmlTag("0300", procCode)
                    + ConnectData.xmlTag("1200", transmissionTime)
                    + ConnectData.xmlTag("1300", localTransTime)
                    + ConnectData.xmlTag("4100", uuid)
                    + ConnectData.xmlTag("4200", mrn)
                    + ConnectData.xmlTag("5509", notfTag);
            // readTag is nested one level deeper, as a 556201 tag wrapped in a 5562 tag.
            msgData += ConnectData.xmlTag("5562", ConnectData.xmlTag("556201", readTag));
            // The whole Trans block is URL-encoded so its angle brackets travel as plain text
            // inside receiveData rather than as SOAP markup.
            String sMsg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + msgData + "</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            String response = HttpConnectUtils.HttpConnectAddSoap(sMsg);
            // The SOAP wrapper is removed by exact string replacement, so it only comes off when
            // the reply matches these prefix and suffix texts character for character; the
            // remainder is then URL-decoded back to Trans XML. A null response throws
            // NullPointerException here, which is reported as -2.
            response = URLDecoder.decode(response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "").replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""), "utf-8");
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(response); // getting DOM element
            // If the reply has no TransXML element the loop never runs, responseCode stays null
            // and onPostExecute broadcasts nothing.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String respCode = parser.getValue(e, "T3900");
                // With several TransXML elements the last one's code wins, while errorMsg keeps
                // the last non-empty T3920.
                responseCode = respCode;
                if (responseCode == null || responseCode.equals("")) {
                    // A missing or empty T3900 becomes "96", so every parsed element yields a code
                    // to broadcast.
                    responseCode = "96";
                }
                String apiResponseErrorMsg = parser.getValue(e, "T3920");
                if (apiResponseErrorMsg != null && !apiResponseErrorMsg.equals("")) {
                    errorMsg = apiResponseErrorMsg;
                }
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are subclasses of IOException, so
            // their handlers must come before the IOException one, which then takes the remaining
            // I/O failures as -4.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            // These failure broadcasts are sent from the background thread; without a context the
            // failure is not reported at all.
            if (mContext == null) {
                return;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        } catch (NullPointerException e) {
            // NullPointerException is caught ahead of the generic Exception handler so it gets its
            // own code, -2.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            // Any exception not matched above ends here with code -1.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return;
            }
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }
}
