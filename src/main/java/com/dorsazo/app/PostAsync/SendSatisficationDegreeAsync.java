/*
 * Sends a satisfaction-degree transaction to a SOAP endpoint in the background and reports the
 * outcome to the app by broadcast. doInBackground builds the request from member data in
 * SharePreferencesUtility plus the caller's XML, posts it and parses the reply into responseCode
 * and errorMsg. onPostExecute then turns those fields into a success or failure Intent on the main
 * thread. When an exception is thrown, the catch block broadcasts its own failure Intent straight
 * from the worker thread. requestCompleted stays false in that case, so onPostExecute sends
 * nothing more.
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SendSatisficationDegreeAsync extends AsyncTask<String, Void, Void> {

    /* Activity Variables */
    private Context mContext;
    /**
     * Caller-supplied XML, appended unchanged after all the fixed tags inside the Trans element.
     */
    private String payloadXml;
    /* Response Variables */
    private String responseCode;
    private String errorMsg = "";
    /**
     * Set only when the request and parsing finish without an exception; it stops onPostExecute
     * from broadcasting a second time after a catch block has already done so.
     */
    private boolean requestCompleted = false;

    public SendSatisficationDegreeAsync(Context context, String payloadXml) {
        this.mContext = context;
        this.payloadXml = payloadXml;
    }

    @Override
    public Void doInBackground(String... strings) {
        // The varargs passed to execute are ignored; all input comes from the constructor fields.
        sendSatisficationDegreeConnect(mContext, payloadXml);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Failure paths have already broadcast from the catch blocks, so nothing is sent here.
        if (!requestCompleted) {
            return;
        }

        // Also covers a reply with no TransXML element, where responseCode was never assigned and
        // is still null.
        if (responseCode == null || responseCode.equals("")) {
            responseCode = "96";
        }

        Intent intent = new Intent();
        intent.putExtra("ApiResponseCode", responseCode);
        // Only "00" counts as success: a parsed "00" gives API_RESPONSE_CODE_SUCCESS, while any
        // other code, such as "96", goes out as API_RESPONSE_CODE_FAILED together with errorMsg.
        if (responseCode.equals("00")) {
            intent.setAction("API_RESPONSE_CODE_SUCCESS");
        } else {
            intent.putExtra("ApiResponseErrorMsg", errorMsg);
            intent.setAction("API_RESPONSE_CODE_FAILED");
        }

        if (mContext == null) {
            return;
        }

        mContext.sendBroadcast(intent);
    }

    /**
     * Builds the transaction body, wraps it in a SOAP envelope, sends it, then unwraps and parses
     * the reply; it returns normally only through requestCompleted being set.
     */
    private void sendSatisficationDegreeConnect(Context mContext, String payloadXml) {
        try {
            // Each member value is read through SharePreferencesUtility, which is passed the
            // matching SharedFunctions field.
            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            String memberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);
            String memberBirthday = SharePreferencesUtility.getMemberBirthday(mContext, SharedFunctions.mMemberBirthday);
            String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
            String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String memberZipcode = SharePreferencesUtility.getMemberZipcode(mContext, SharedFunctions.mMemberZipcode);
            String memberAddress = SharePreferencesUtility.getMemberAddress(mContext, SharedFunctions.mMemberAddress);
            String memberEmail = SharePreferencesUtility.getMemberEmail(mContext, SharedFunctions.mMemberEmail);
            String memberSubscription = SharePreferencesUtility.getMemberSubscription(mContext, SharedFunctions.mMemberSubscription);
            String carNo = SharePreferencesUtility.getCarNo(mContext, SharedFunctions.mCarNo);
            String eInvoiceCarrier = SharePreferencesUtility.getEInvoiceCarrier(mContext, SharedFunctions.mEInvoiceCarrier);
            String mGcmRegisterid = SharePreferencesUtility.getGcmRegisterid(mContext, SharedFunctions.mGcmRegisterid);

            // Each xmlTag call makes one element from a tag code and a value; the tags mix fixed
            // values with member data and device data.
            String actionTag = ConnectData.xmlTag("0100", "0300");
            String logicTag = ConnectData.xmlTag("0200", memberCardNumber);
            String phoneNumberTag = ConnectData.xmlTag("0203", memberPhoneNumber);
            String birthdayTag = ConnectData.xmlTag("0204", memberBirthday);
            String invoiceCarrierTag = ConnectData.xmlTag("0209", eInvoiceCarrier);
            String carNoTag = ConnectData.xmlTag("0210", carNo);
            String payOption = ConnectData.xmlTag("0230", "M");
            String idNumberTag = ConnectData.xmlTag("0231", memberIdNumber);
            String loginPwTag = ConnectData.xmlTag("0232", memberLoginPw);
            String emailTag = ConnectData.xmlTag("0237", memberEmail);
            String addressTag = ConnectData.xmlTag("0239", memberAddress);
            String zipcodeTag = ConnectData.xmlTag("0247", memberZipcode);
            String memberSubscriptionTag = ConnectData.xmlTag("0259", memberSubscription);
            String registerTag = ConnectData.xmlTag("0279", mGcmRegisterid);
            String merchantIdTag = ConnectData.xmlTag("0300", "390001");
            // Time and date are taken when the request is built, not when it is sent.
            String localTimeTag = ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            String localDateTag = ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            String terminalTag = ConnectData.xmlTag("4100", ConnectData.getUDID(mContext));
            String storeIdTag = ConnectData.xmlTag("4200", "MERCHANT_ID");
            String systemTypeTag = ConnectData.xmlTag("5509", "A");

            // The concatenation order sets the element order in the request, and the caller's
            // payloadXml always comes last.
            String payloadBody = actionTag + logicTag + phoneNumberTag + birthdayTag + invoiceCarrierTag + carNoTag + payOption +
                    idNumberTag + loginPwTag + emailTag + addressTag + zipcodeTag + memberSubscriptionTag + registerTag +
                    merchantIdTag + localTimeTag + localDateTag + terminalTag + storeIdTag + systemTypeTag + payloadXml;

            // Wrap the URL-encoded transaction in the SOAP request envelope
            String httpPayload = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos.example/\"><receiveData>"
                    + URLEncoder.encode("<Trans>" + payloadBody + "</Trans>", "utf-8")
                    + "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // A blocking network call, which is why this runs in doInBackground.
            String resultContent = HttpConnectUtils.HttpConnectAddSoap(httpPayload);
            // Strip the SOAP response envelope before decoding
            String finalTransXML = URLDecoder.decode(resultContent
                    .replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>", "")
                    .replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", ""), "utf-8");

            XMLParser parser = new XMLParser();
            // When several TransXML elements are present, each one overwrites responseCode, so the
            // last element decides the result.
            NodeList nl = parser.getDomElement(finalTransXML).getElementsByTagName("TransXML");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                responseCode = parser.getValue(e, "T3900");
                String errorTagValue = parser.getValue(e, "T3920");
                // An empty or missing T3920 leaves the earlier errorMsg in place, so errorMsg
                // holds the last non-empty value.
                if (errorTagValue != null && !errorTagValue.equals("")) {
                    errorMsg = errorTagValue;
                }
                if (responseCode == null || responseCode.equals("")) {
                    responseCode = "96";
                }
            }
            requestCompleted = true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return;
            }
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
            mContext.sendBroadcast(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-2");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return;
            }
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
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-1");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            if (mContext == null) {
                return;
            }
            mContext.sendBroadcast(intent);
        }
    }

}
