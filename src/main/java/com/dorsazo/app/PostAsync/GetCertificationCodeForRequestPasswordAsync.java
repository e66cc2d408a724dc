/*
 * Requests a certification code for a phone number from a SOAP service and reports the outcome
 * through broadcasts. doInBackground runs the network call. That call builds a Trans XML block of
 * tagged fields, URL-encodes it into the SOAP receiveData element, strips the response envelope,
 * URL-decodes the text and parses it. The parsed T3900 code and T3920 message are kept in fields,
 * and a non-empty T0221 value is stored in MemberInfoData and shared preferences. onPostExecute
 * then reads responseCode, errorMsg and connectFinished, which the background step wrote, and
 * broadcasts either success or API_RESPONSE_CODE_FAILED.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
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

public class GetCertificationCodeForRequestPasswordAsync extends AsyncTask<String, Void, String> {
    private Context mContext;
    private String phoneNumber;
    /**
     * Written by the background call from the last TransXML element parsed, and read in
     * onPostExecute; stays null when no TransXML element is found or an exception comes first.
     */
    private String responseCode;
    /**
     * Starts as an empty string, so onPostExecute falls back to its fixed message when T3920 is
     * never read.
     */
    private String errorMsg = "";
    /**
     * Set true only when the whole parse completes without an exception; onPostExecute uses it to
     * tell a finished exchange from one whose failure was already broadcast.
     */
    private boolean connectFinished = false;

    /**
     * The context is used for the device identifier, shared preferences and every broadcast; with
     * a null context no broadcast is sent.
     */
    public GetCertificationCodeForRequestPasswordAsync(Context mContext, String phoneNumber){
        this.mContext = mContext;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Failures inside this method are broadcast from the catch blocks. If the exception comes
     * before T3900 is read, responseCode stays null, and onPostExecute sends no further
     * broadcast.
     */
    private void GetCertificationCodeForRequestPasswordConnect(Context mContext, String phoneNumber){
        try{
            String response;
            String strSoapRequest;

            String TransXML;
            String T0100;

            String T0203;//phoneNumber
            String T0230;
            String T0279;//gcmRegisterId
            String T0300;
            String T1200;
            String T1300;
            String T4100;//udid
            String T4200;
            String T5509;

            // Read before the request is built, so the stored registration id goes out as tag
            // 0279.
            String gcmRegisterId = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);

            T0100 = ConnectData.xmlTag("0100", "0300");
            T0203 = ConnectData.xmlTag("0203", phoneNumber);
            T0230 = ConnectData.xmlTag("0230", "A");
            T0279 = ConnectData.xmlTag("0279", gcmRegisterId);
            T0300 = ConnectData.xmlTag("0300", "390001");
            T1200 = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            T1300 = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            T4100 = ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
            T4200 = ConnectData.xmlTag("4200", "90291319");
            T5509 = ConnectData.xmlTag("5509", "A");

            // The fields are joined in this fixed order into the body of one Trans element.
            TransXML =
                    T0100 +
                            T0203 +
                            T0230 +
                            T0279 +
                            T0300 +
                            T1200 +
                            T1300 +
                            T4100 +
                            T4200 +
                            T5509;

            // The Trans block is URL-encoded as UTF-8, so its angle brackets travel as percent
            // escapes inside receiveData instead of as nested XML in the envelope.
            strSoapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<ChiefPosService xmlns=\"http://chiefpay.com/\">" +
                    "<receiveData>" + URLEncoder.encode("<Trans>" + TransXML + "</Trans>", "utf-8") + "</receiveData>" +
                    "</ChiefPosService>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";

            response = HttpConnectUtils.HttpConnectAddSoap(strSoapRequest);
            // String.replace removes the envelope prefix only on an exact character match,
            // including attribute order; a response framed any other way keeps its envelope text
            // and is decoded and parsed as is.
            response = response.replace
                    ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\"><ChiefPosServiceResult>", "");
            response = response.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");
            // Decoding reverses the URL encoding of the payload, so getDomElement receives plain
            // XML.
            response = URLDecoder.decode(response, "utf-8");

            XMLParser xmlParser = new XMLParser();
            Document xmlDoc = xmlParser.getDomElement(response);
            NodeList nodeList = xmlDoc.getElementsByTagName("TransXML");
            // Each TransXML element overwrites responseCode and errorMsg, so with several elements
            // the last one decides the outcome; with none, responseCode stays null and
            // onPostExecute turns it into 96.
            for(int i=0;i<nodeList.getLength();i++){
                Element e = (Element) nodeList.item(i);
                responseCode = xmlParser.getValue(e, "T3900");
                errorMsg = xmlParser.getValue(e, "T3920");
                // An empty or missing T3900 becomes 96, so onPostExecute reports a failure with a
                // code instead of an empty value.
                if(responseCode == null || responseCode.equals("")){
                    responseCode = "96";
                }
                String T0221_ = xmlParser.getValue(e, "T0221");
                // Only whether T0221 arrived is logged, not its value.
                Log.d("###", "T0221 received = " + (T0221_ != null && !T0221_.equals("")));
                if(T0221_ != null && !T0221_.equals("")){//回傳的[關聯碼]不為null或""
                    // The code is kept both in memory and in shared preferences; an empty T0221
                    // leaves any earlier stored code in place.
                    MemberInfoData.certificationCode = T0221_;
                    SharePreferencesUtility.setMemberCertificationCode(mContext,
                            SharedFunctions.mMemberCertificationCode, T0221_);
                }
            }
            // Reached only after the loop finishes; any exception leaves it false.
            connectFinished = true;

        }catch (ClientProtocolException e1) {
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            // The intent is built first but sent only when a context exists; with a null context
            // the failure is dropped.
            if(mContext == null)
                return;
            mContext.sendBroadcast(intent);
        }catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-11");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return;
            mContext.sendBroadcast(intent);
        }catch (NullPointerException e1) {
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return;
            mContext.sendBroadcast(intent);
        }catch (IOException e1) {
            e1.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-4");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return;
            mContext.sendBroadcast(intent);
        } catch (Exception e){
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return;
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public String doInBackground(String... strings) {
        GetCertificationCodeForRequestPasswordConnect(mContext, phoneNumber);
        return null;
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        // False when the background step threw and its catch block already broadcast a failure, so
        // returning here avoids a second broadcast.
        if(!connectFinished)
            return;
        // Any code other than "00" is a failure. The failure broadcast carries the T3920 text,
        // or a fixed message when there is none.
        if(responseCode == null || responseCode.equals("") ||
                !responseCode.equals("00")){
            // responseCode is null here only when the response had no TransXML element, because
            // the parse loop already maps an empty value to 96; an empty TransXML list therefore
            // sends code 96 with the fixed message.
            if(responseCode == null){
                responseCode = "96";
            }else if(responseCode.equals("")){
                responseCode = "96";
            }
            Intent mIntent = new Intent();
            mIntent.putExtra("ApiResponseCode", responseCode);
            mIntent.putExtra("ApiResponseErrorMsg", (null != errorMsg && !errorMsg.equals("")) ? errorMsg : "網路連線逾時，請重新申請開通碼");
            mIntent.setAction("API_RESPONSE_CODE_FAILED");
            if(mContext == null)
                return;
            mContext.sendBroadcast(mIntent);
        }else{//responseCode.equals("00")
            // Success carries code 00 under a different action, so receivers tell the outcomes
            // apart by action.
            Intent mIntent = new Intent();
            mIntent.setAction("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD");
            mIntent.putExtra("ApiResponseCode", responseCode);
            if(mContext == null)
                return;
            mContext.sendBroadcast(mIntent);
        }
    }
}
