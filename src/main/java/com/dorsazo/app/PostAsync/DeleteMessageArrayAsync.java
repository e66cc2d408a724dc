/*
 * Asks the server to delete several member messages in one request and reports the outcome through
 * a GET_DELETE_MESSAGE_RESULT_BS broadcast. doInBackground calls deleteMessageArrayConnect. That
 * method builds a transaction with one detail field per message number, URL-encodes it into a SOAP
 * body, posts it, unwraps and decodes the reply, and returns a code string. The returned code
 * becomes onPostExecute's argument, while the error text travels in the errorMsg field shared by
 * both steps. The code comes from one of three sources: the server's T3900, 96 for an empty or
 * missing T3900, or a fixed negative code for each exception type.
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
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 批次刪除會員訊息
 */
public class DeleteMessageArrayAsync extends AsyncTask<String, Void, String> {

    /**
     * Passed to ConnectData.getUDID and used for every broadcast. When null, no broadcast in this
     * class is sent.
     */
    private Context mContext;   //執行 Activity Context
    /**
     * onPostExecute broadcasts the value returned by the connect method, not this field.
     */
    private String cardNumber, responseCode, errorMsg = "";
    /**
     * Held by reference, so changes the caller makes to the list before the worker thread reads it
     * change what is sent. A null list throws on size() and is reported as -2.
     */
    private ArrayList<String> deleteMessageArray;

    /**
     *
     * @param context   Activity or Service or Receiver
     * @param cardNumber    會員卡號
     * @param deleteMessageArray    刪除訊息編號列表
     */
    public DeleteMessageArrayAsync(Context context, String cardNumber, ArrayList<String> deleteMessageArray){
        // Only stores the arguments. The request is made when the task runs.
        mContext = context;
        this.cardNumber = cardNumber;
        this.deleteMessageArray = deleteMessageArray;
    }

    /**
     * 建立連線並傳送資料
     */
    private String deleteMessageArrayConnect(Context context, String cardNumber, ArrayList<String> deleteMessageArray){
        // After a caught exception a FAILED broadcast is sent here. onPostExecute then still sends
        // GET_DELETE_MESSAGE_RESULT_BS with the handler's returned code.
        try {
            // These header fields are the same as in the single-delete request. Only the detail
            // fields that follow differ.
            String transData = "<Trans>";
            transData += ConnectData.xmlTag("0100", "0100");    // 交易訊息類別
            transData += ConnectData.xmlTag("0200", cardNumber);    // 卡號
            transData += ConnectData.xmlTag("0300", "372301");   // 交易類型
            transData += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());    // 行動裝置本機時間
            transData += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());    // 行動裝置本機日期
            transData += ConnectData.xmlTag("4100", ConnectData.getUDID(context));  // 終端機代號
            transData += ConnectData.xmlTag("4200", "90291319"); // 商店代號
            transData += ConnectData.xmlTag("5509", "A");   // 作業系統

            // 每筆刪除訊息各一個明細欄
            for(int i = 0; i < deleteMessageArray.size(); i++){
                // Reset for each entry, so every message number gets its own 5562 field wrapping
                // one 556201 tag, in list order. For example, three numbers give three 5562
                // fields. An empty list sends the header alone.
                String detailData = "";
                // 刪除訊息
                detailData += ConnectData.xmlTag("556201", deleteMessageArray.get(i));
                // 明細欄
                transData += ConnectData.xmlTag("5562", detailData);
            }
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
            // A null reply makes the replace below throw NullPointerException, which returns -2.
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
            // first. With none, the loop never runs.
            NodeList nl = doc.getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // 回應碼
                responseCode = parser.getValue(e, "T3900");
                // Returns at once, skipping T3920 and any later TransXML. The field keeps the null
                // or empty value, and the broadcast carries the returned 96.
                if(responseCode == null || responseCode.equals("")){
                    return "96";
                }
                String errorMessage = parser.getValue(e, "T3920");
                if(errorMessage != null && !errorMessage.equals("")){
                    errorMsg = errorMessage;
                }
            }
        }catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException are IOException subclasses, so
            // Java requires their handlers before the IOException one.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");

            // Each handler returns its own code.
            if(context == null) {
                // Without a context the FAILED broadcast is skipped but the code is still
                // returned. onPostExecute then skips its own broadcast for the same null context.
                return "-10";
            }
            context.sendBroadcast(intent);
            return "-10";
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
        // Reached only after the loop finishes. It holds the last T3900, or null when the reply
        // had no TransXML, in which case the broadcast's code extra is null.
        return responseCode;
    }

    /**
     * The varargs passed to execute are ignored. The request uses the constructor's values.
     */
    @Override
    public String doInBackground(String... data) {
        return deleteMessageArrayConnect(mContext, cardNumber, deleteMessageArray);
    }

    @Override
    public void onPostExecute(String v) {
        super.onPostExecute(v);

        Intent intent = new Intent();
        // Receivers of this action get negative exception codes and 96 as well as server codes,
        // and must handle all of them.
        intent.setAction("GET_DELETE_MESSAGE_RESULT_BS");  // 響應的 Action
        // v is the code returned by the connect method, and errorMsg is empty
        // unless T3920 had text.
        intent.putExtra("ApiResponseCode", v);
        intent.putExtra("ApiResponseErrorMsg", errorMsg);

        if(mContext == null) {
            return;
        }
        mContext.sendBroadcast(intent);
    }
}
