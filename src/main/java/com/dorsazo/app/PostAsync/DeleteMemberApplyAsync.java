/*
 * Sends one request that removes a card binding for the given card and login, then turns the
 * server's reply into a single broadcast. doInBackground runs deleteMemberApplyConnect on the
 * worker thread. That method builds a tagged transaction, URL-encodes it into a SOAP body, posts
 * it, unwraps and decodes the reply, and stores the response code and error text in fields.
 * onPostExecute reads those fields on the main thread and sends API_RESPONSE_CODE_SUCCESS for code
 * 00, or API_RESPONSE_CODE_FAILED otherwise. The failureReported flag tells onPostExecute whether
 * the connect step reached its end.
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

/**
 * 刪除綁卡申請
 */
public class DeleteMemberApplyAsync extends AsyncTask<String, Void, Void> {

    private Context mContext;   //執行 Activity Context
    /**
     * responseCode stays null until a TransXML element is parsed. errorMsg starts empty and is
     * only replaced by non-empty T3920 text, so the failure broadcast never carries a null
     * message.
     */
    private String cardNumber, responseCode, errorMsg = "", loginID, loginPassword;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean failureReported;

    /**
     * Only stores the arguments. The request is made later on the worker thread, from these
     * fields.
     */
    public DeleteMemberApplyAsync(Context context, String cardNumber, String loginID, String loginPassword){
        mContext = context;
        this.cardNumber = cardNumber;
        this.loginID = loginID;
        this.loginPassword = loginPassword;
    }

    /**
     * 建立連線並傳送資料
     */
    private void deleteMemberApplyConnect(Context context, String cardNumber, String loginID, String loginPassword){
        // Set before anything can throw, so every exception path leaves it true. For example, a
        // timeout during the post skips the reset below, and onPostExecute then returns early.
        failureReported = true;
        try {
            String gcmToken = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);

            String transData = "<Trans>";
            transData += ConnectData.xmlTag("0100", "0300");    // 交易訊息類別
            transData += ConnectData.xmlTag("0200", cardNumber);    // 卡號
            transData += ConnectData.xmlTag("0230", "DM");  // loginType
            transData += ConnectData.xmlTag("0231", loginID);   // loginID
            transData += ConnectData.xmlTag("0232", loginPassword); // loginPassword
            transData += ConnectData.xmlTag("0279", gcmToken);  // gcmToken
            transData += ConnectData.xmlTag("0300", "390001"); // 交易類型- 刪除綁定帳號服務
            transData += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());    // 行動裝置本機時間
            transData += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());    // 行動裝置本機日期
            transData += ConnectData.xmlTag("4100", ConnectData.getUDID(context));  // 終端機代號
            transData += ConnectData.xmlTag("4200", "90291319"); // 商店代號
            transData += ConnectData.xmlTag("5509", "A");   // 作業系統
            transData += "</Trans>";

            // The transaction is URL-encoded rather than embedded as XML, so its markup cannot mix
            // with the envelope. For example, <Trans> travels as %3CTrans%3E inside receiveData.
            String xmlData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
                    "<receiveData>" + URLEncoder.encode(transData, "utf-8") + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";
            // If this returns null, the replace below throws NullPointerException, and the -2
            // handler reports it.
            String receiveMessage = HttpConnectUtils.HttpConnectAddSoap(xmlData);
            // 移除 SOAP 外層後再解碼為原始XML
            receiveMessage = receiveMessage.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");

            // Only exact matches of the fixed prefix and suffix are removed. A reply wrapped any
            // other way keeps its envelope text, which then goes to the decoder and parser as is.
            receiveMessage = receiveMessage.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Reverses the request-side encoding. URLDecoder also turns each + into a space.
            receiveMessage = URLDecoder.decode(receiveMessage, "utf-8"); // 原始XML
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(receiveMessage);
            // TransXML elements are read in order, so when there are several, the last T3900 wins
            // and errorMsg keeps the last non-empty T3920. When there are none, responseCode stays
            // null and onPostExecute reports 96.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // 回應碼
                responseCode = parser.getValue(e, "T3900");
                String errorMessage = parser.getValue(e, "T3920");
                if(errorMessage != null && !errorMessage.equals("")){
                    errorMsg = errorMessage;
                }
            }
            // Reached only when the request, unwrapping and parsing all finished without an
            // exception.
            failureReported = false;
        }catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are both IOException subclasses.
            // Java requires their handlers to come before the IOException one, so moving them
            // after it would not compile.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            // This method runs from doInBackground, so the broadcast is sent from the worker
            // thread. With no context nothing is sent, and because failureReported stays true,
            // onPostExecute sends nothing either.
            if(context == null) {
                return;
            }
            context.sendBroadcast(intent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if(context == null) {
                return;
            }
            context.sendBroadcast(intent);
        } catch (NullPointerException e){
            // Catches a null met anywhere in the try block, such as a null reply.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if(context == null) {
                return;
            }
            context.sendBroadcast(intent);
        }catch (IOException e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if(context == null) {
                return;
            }
            context.sendBroadcast(intent);
        }catch (Exception e) {
            // Any exception not matched by the handlers above ends here with code -1.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if(context == null) {
                return;
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * The varargs passed to execute are ignored. The request uses the values given to the
     * constructor.
     */
    @Override
    public Void doInBackground(String... data) {
        deleteMemberApplyConnect(mContext, cardNumber, loginID, loginPassword);
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        super.onPostExecute(v);

        Intent intent = new Intent();

        // A caught exception has already been reported, so nothing more is sent.
        if(failureReported) {
            return;
        }

        // An empty or missing code is reported as 96.
        if(responseCode == null || responseCode.equals("")){
            // Since 96 is not 00, this case always takes the FAILED branch, with whatever errorMsg
            // holds.
            responseCode = "96";
        }

        intent.putExtra("ApiResponseCode", responseCode);
        // Only the exact code 00 counts as success, and the success broadcast carries no error
        // message extra.
        if(responseCode.equals("00")) {
            intent.setAction("API_RESPONSE_CODE_SUCCESS");
        }else{
            intent.putExtra("ApiResponseErrorMsg", errorMsg);
            intent.setAction("API_RESPONSE_CODE_FAILED");
        }

        // Checked last, so with a null context the code is still worked out but nothing is sent.
        if(mContext == null) {
            return;
        }
        mContext.sendBroadcast(intent);
    }
}
