/*
 * Submits a certification code and a new password for a phone number to the same SOAP service and
 * broadcasts the server's answer. The constructor stores the three values, and doInBackground
 * passes them to requestPasswordConnect. That method assembles the tagged payload, posts it inside
 * a SOAP envelope, strips and URL-decodes the reply, and reads T3900 and T3920 from each TransXML
 * element into responseCode and errorMsg. onPostExecute, on the UI thread after the background
 * step, turns those fields into a broadcast. Caught exceptions send API_RESPONSE_CODE_FAILED from
 * the worker thread instead and leave responseCode null.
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

public class RequestPasswordNewAsync extends AsyncTask<String, Void, Void> {

    private String certificationCode;
    private String newPassword;
    private String phoneNumber;
    /**
     * Set only inside the parse loop. It stays null if an exception is thrown or no TransXML
     * element arrives, and in either case onPostExecute skips its broadcast.
     */
    private String responseCode;
    /**
     * Defaults to an empty string, so the result broadcast always carries a non-null message
     * extra.
     */
    private String errorMsg = "";
    private Context mContext;

    /**
     * Runs no work itself. The task must be executed for the request to happen, and the values are
     * read back from the fields rather than from execute arguments.
     */
    public RequestPasswordNewAsync(Context context, String phoneNumber, String certificationCode, String newPassword) {
        mContext = context;
        this.phoneNumber = phoneNumber;
        this.certificationCode = certificationCode;
        this.newPassword = newPassword;
    }

    private void requestPasswordConnect(Context context, String phoneNumber, String certificationCode, String newPassword) {

        try {
            // The stored registration id goes out as tag 0279 alongside the request values.
            String GCMRegisterid = SharePreferencesUtility.getGcmRegisterid(context, SharedFunctions.mGcmRegisterid);
            String dataOrigin = "";
            // The certification code and new password are appended as tags 0221 and 0248. Every
            // other value is a literal or comes from ConnectData, and the append order fixes the
            // tag order inside Trans.
            dataOrigin += ConnectData.xmlTag("0100", "0300");
            dataOrigin += ConnectData.xmlTag("0203", phoneNumber);
            dataOrigin += ConnectData.xmlTag("0221", certificationCode);
            dataOrigin += ConnectData.xmlTag("0230", "F");
            dataOrigin += ConnectData.xmlTag("0248", newPassword);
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
            // URL-encoding the Trans block lets it sit as plain text inside receiveData without
            // its tags being read as SOAP markup.
            soap += URLEncoder.encode("<Trans>" + dataOrigin + "</Trans>", "utf-8");
            soap += "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // This blocking call must run off the UI thread. A null return would make the next
            // replace throw a NullPointerException, which is reported as -2.
            String postString = HttpConnectUtils.HttpConnectAddSoap(soap);

            // The two replace calls cut the exact response header and footer strings. Any text
            // difference leaves them in place, and URLDecoder then receives the full reply.
            String convertedString = postString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>", "");
            convertedString = convertedString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            convertedString = URLDecoder.decode(convertedString, "utf-8");


            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(convertedString); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");
            // Each TransXML element overwrites responseCode, so the last element decides the
            // result. An empty list leaves responseCode null, and then neither the result nor the
            // failure broadcast is sent.
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                String errorMsgTemp = parser.getValue(e, "T3920");
                // Blank T3920 text does not clear a message kept from an earlier element.
                if (errorMsgTemp != null && !errorMsgTemp.equals("")) {
                    errorMsg = errorMsgTemp;
                }
                // A missing or blank T3900 falls back to "96", which guarantees a code that
                // onPostExecute will broadcast. For example, an element with only T3920 yields
                // "96" plus that message.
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
            // Returning here and falling through both end the method; the check just avoids
            // calling sendBroadcast on a null context.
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
        // The strings argument is unused; the task relies on the fields set in the constructor.
        requestPasswordConnect(mContext, phoneNumber, certificationCode, newPassword);
        return null;
    }

    /**
     * Uses the same action as RequestPasswordAsync, so receivers cannot tell the two requests
     * apart by action alone. After a caught exception responseCode is still null and nothing is
     * sent here, so receivers get only the failure broadcast.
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
