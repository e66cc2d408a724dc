/*
 * Asks the server to delete one member message and reports the outcome through a
 * GET_DELETE_MESSAGE_RESULT_BS broadcast. doInBackground calls deleteMessageConnect. That method
 * builds a transaction with a single detail field for the message number, URL-encodes it into a
 * SOAP body, posts it, unwraps and decodes the reply, and returns a code string that becomes
 * onPostExecute's argument. Two fields carry state across the threads. errorMsg holds the last
 * non-empty T3920 text, and resultReady records whether parsing finished, which decides whether
 * onPostExecute broadcasts at all.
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

/**
 * 單筆刪除會員訊息
 */
public class DeleteMessageAsync extends AsyncTask<String, Void, String> {

    /**
     * Passed to ConnectData.getUDID and used for every broadcast. When null, no broadcast in this
     * class is sent.
     */
    private Context mContext;   //執行 Activity Context
    /**
     * onPostExecute broadcasts the value returned by the connect method.
     * errorMsg starts empty so its extra is never null.
     */
    private String cardNumber, responseCode, errorMsg = "", deleteMessageNumber;
    /**
     * False by default and set only where the try block finishes or returns 96, so any exception
     * leaves it false.
     */
    private boolean resultReady;

    /**
     *
     * @param context   Activity or Service or Receiver
     * @param cardNumber    會員卡號
     * @param deleteMessageNumber    刪除訊息編號
     */
    public DeleteMessageAsync(Context context, String cardNumber, String deleteMessageNumber){
        // Only stores the arguments. The request is made when the task runs.
        mContext = context;
        this.cardNumber = cardNumber;
        this.deleteMessageNumber = deleteMessageNumber;
    }

    /**
     * 建立連線並傳送資料
     */
    private String deleteMessageConnect(Context context, String cardNumber, String deleteMessageNumber){
        // After a caught exception a FAILED broadcast is sent here. onPostExecute then sends
        // no GET_DELETE_MESSAGE_RESULT_BS.
        try {
            // These header fields are the same as in the batch delete request. Only the detail
            // part differs.
            String transData = "<Trans>";
            transData += ConnectData.xmlTag("0100", "0100");    // 交易訊息類別
            transData += ConnectData.xmlTag("0200", cardNumber);    // 卡號
            transData += ConnectData.xmlTag("0300", "372301");   // 交易類型
            transData += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());    // 行動裝置本機時間
            transData += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());    // 行動裝置本機日期
            transData += ConnectData.xmlTag("4100", ConnectData.getUDID(context));  // 終端機代號
            transData += ConnectData.xmlTag("4200", "90291319"); // 商店代號
            transData += ConnectData.xmlTag("5509", "A");   // 作業系統
            // Exactly one 5562 field is sent, holding one 556201 tag with the message number.
            String detailData = "";
            // 刪除訊息
            detailData += ConnectData.xmlTag("556201", deleteMessageNumber);
            // 明細欄
            transData += ConnectData.xmlTag("5562", detailData);
            transData += "</Trans>";

            // The transaction is URL-encoded so its markup cannot mix with the envelope. For
            // example, <Trans> is sent as %3CTrans%3E inside receiveData.
            String xmlData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body>" +
            "<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
            "<receiveData>" + URLEncoder.encode(transData, "utf-8") + "</receiveData>" +
            "</ChiefPosService>" +
            "</soap:Body>" +
            "</soap:Envelope>";
            // A null reply makes the replace below throw NullPointerException. That path returns
            // -2 and leaves resultReady false.
            String receiveMessage = HttpConnectUtils.HttpConnectAddSoap(xmlData);
            // 移除 SOAP 外層後再解碼為原始XML
            receiveMessage = receiveMessage.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");

            // Only exact matches of the fixed prefix and suffix are removed. Any other wrapping is
            // passed on to the decoder and parser as is.
            receiveMessage = receiveMessage.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Reverses the request-side encoding. URLDecoder also turns each + into a space.
            receiveMessage = URLDecoder.decode(receiveMessage, "utf-8"); // 原始XML
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(receiveMessage);
            // With several TransXML elements, the last T3900 wins unless an empty one returns 96
            // first. With none, resultReady is still set and the method returns null, so the
            // broadcast's code extra is null.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // 回應碼
                responseCode = parser.getValue(e, "T3900");
                // Returns at once, skipping T3920. The field keeps the null or empty value; the
                // broadcast carries the returned 96.
                if(responseCode == null || responseCode.equals("")){
                    // Set before the early return so the 96 result still reaches the broadcast.
                    resultReady = true;
                    return "96";
                }
                String errorMessage = parser.getValue(e, "T3920");
                if(errorMessage != null && !errorMessage.equals("")){
                    errorMsg = errorMessage;
                }
            }
            // Placed last in the try block so that no exception can follow it once it is set.
            resultReady = true;
        }catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are IOException subclasses, so
            // Java requires their handlers before the IOException one. None of the values these
            // handlers return, including null here, is ever broadcast, because resultReady is
            // still false.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if(context == null) {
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

            if(context == null) {
                return "-11";
            }
            context.sendBroadcast(intent);
            return "-11";
        } catch (NullPointerException e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if(context == null) {
                return "-2";
            }
            context.sendBroadcast(intent);
            return "-2";
        }catch (IOException e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if(context == null) {
                return "-4";
            }
            context.sendBroadcast(intent);
            return "-4";
        }catch (Exception e) {
            // Any exception not matched above ends here with code -1.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            if(context == null) {
                return "-1";
            }
            context.sendBroadcast(intent);
            return "-1";
        }
        // Holds the last T3900 read, or null when the reply had no TransXML.
        return responseCode;
    }

    /**
     * The varargs passed to execute are ignored. The request uses the constructor's values.
     */
    @Override
    public String doInBackground(String... data) {
        return deleteMessageConnect(mContext, cardNumber, deleteMessageNumber);
    }

    @Override
    public void onPostExecute(String v) {
        super.onPostExecute(v);

        Intent intent = new Intent();
        intent.setAction("GET_DELETE_MESSAGE_RESULT_BS");  // 響應的 Action
        // v is the code returned by the connect method.
        intent.putExtra("ApiResponseCode", v);
        intent.putExtra("ApiResponseErrorMsg", errorMsg);

        // Both checks are needed. A null context leaves nothing to send with, and a false
        // resultReady means the connect method has already sent or skipped a FAILED broadcast.
        if(mContext == null || !resultReady) {
            return;
        }
        mContext.sendBroadcast(intent);
    }
}
