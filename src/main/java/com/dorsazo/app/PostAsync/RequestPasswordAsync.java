/*
 * Sends a password request for a phone number and login ID to a SOAP service and reports the
 * outcome through broadcasts. The constructor only stores the inputs. doInBackground runs
 * requestPasswordConnect on a worker thread, which builds a tagged Trans payload, posts it,
 * unwraps and URL-decodes the reply, and parses TransXML elements into responseCode and errorMsg.
 * onPostExecute then broadcasts those two fields. A caught exception instead broadcasts
 * API_RESPONSE_CODE_FAILED with a negative code straight from the worker thread, leaving
 * responseCode null.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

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

public class RequestPasswordAsync extends AsyncTask<String, Void, Void> {

    private String phoneNumber;
    private String loginID;
    /**
     * Written on the worker thread and read by onPostExecute after doInBackground returns. It
     * stays null when the request throws or the reply holds no TransXML element.
     */
    private String responseCode;
    /**
     * Starts empty rather than null, so the result broadcast carries a string even when the server
     * sends no T3920 text.
     */
    private String errorMsg = "";
    private Context mContext;

    /**
     * Only stores the values, and nothing runs until the task is executed.
     */
    public RequestPasswordAsync(Context context, String phoneNumber, String loginID) {
        mContext = context;
        this.phoneNumber = phoneNumber;
        this.loginID = loginID;
    }

    private void requestPasswordConnect(Context context, String phoneNumber, String loginID) {

        try {
            // The registration id is read from shared preferences under the key held in
            // SharedFunctions and is sent as tag 0279.
            String GCMRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
            // Each xmlTag call appends one tagged value, and the append order is the order in the
            // payload. Only the phone number, login ID, registration id, time, date and device id
            // vary between calls; the other values are literals.
            String dataOrigin = "";
            dataOrigin += ConnectData.xmlTag("0100", "0300");
            dataOrigin += ConnectData.xmlTag("0203", phoneNumber);
            dataOrigin += ConnectData.xmlTag("0230", "F");
            dataOrigin += ConnectData.xmlTag("0231", loginID);
            dataOrigin += ConnectData.xmlTag("0279", GCMRegisterid);
            dataOrigin += ConnectData.xmlTag("0300", "390001");
            dataOrigin += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            dataOrigin += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            dataOrigin += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            dataOrigin += ConnectData.xmlTag("4200", "90291319");
            dataOrigin += ConnectData.xmlTag("5509", "A");

            String soap = "";
            soap += "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><ChiefPosService xmlns=\"http://pos.example/\"><receiveData>";
            // The whole Trans block is URL-encoded as UTF-8 before it goes into receiveData. Its
            // angle brackets become percent escapes (< becomes %3C), so they do not break the
            // surrounding SOAP XML.
            soap += URLEncoder.encode("<Trans>" + dataOrigin + "</Trans>", "utf-8");
            soap += "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // This is a blocking network call, so it belongs on the worker thread. If it returned
            // null, the replace below would throw and end in the -2 branch.
            String postString = HttpConnectUtils.HttpConnectAddSoap(soap);

            // Removes the response envelope by exact text match. If the returned header differs in
            // any character, replace leaves the string as it is. The remaining result text is
            // URL-decoded back into XML below.
            String convertedString = postString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>", "");
            convertedString = convertedString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            convertedString = URLDecoder.decode(convertedString, "utf-8");


            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(convertedString); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");
            // Each TransXML element overwrites responseCode, so with several the last one wins.
            // With none, the loop does nothing and responseCode stays null, so no broadcast of
            // either kind is sent.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                String errorMsgTemp = parser.getValue(e, "T3920");
                // Only non-empty text replaces errorMsg, so an earlier message survives a later
                // element whose T3920 is empty.
                if (errorMsgTemp != null && !errorMsgTemp.equals("")) {
                    errorMsg = errorMsgTemp;
                }
                // A missing or empty T3900 becomes "96". Once an element is parsed, the code is
                // therefore never null and onPostExecute will send it; for example,
                // <T3900></T3900> gives "96".
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }
                Log.d("###", "responseCode = " + responseCode);

            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            // The null check only skips the broadcast, since the method ends right after it either
            // way.
            if (context == null){
                return;
            }
            context.sendBroadcast(intent);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null){
                return;
            }
            context.sendBroadcast(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null){
                return;
            }
            context.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null){
                return;
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (context == null){
                return;
            }
            context.sendBroadcast(intent);
        }
    }

    @Override
    public Void doInBackground(String... strings) {
        // The varargs are ignored; every input comes from the constructor fields.
        requestPasswordConnect(mContext, phoneNumber, loginID);

        return null;
    }

    /**
     * This also runs after a caught exception, when responseCode is still null. Nothing is sent
     * then, so listeners receive only API_RESPONSE_CODE_FAILED.
     */
    @Override
    public void onPostExecute(Void temp) {
        super.onPostExecute(temp);
        Intent intent = new Intent();
        intent.setAction("GET_REQUEST_PW_RESPONSE_CODE_BS");
        intent.putExtra("ApiResponseCode", responseCode);
        intent.putExtra("ApiResponseErrorMsg", errorMsg);
        if (responseCode == null || mContext == null){
            return;
        }
        mContext.sendBroadcast(intent);
    }

}
