/*
 * Sends a restaurant booking or waiting request, built from a card number, a login password, a
 * type value and a RestaurantItem, and broadcasts the result. doInBackground hands the constructor
 * fields to restaurantBookingConnect, which nests the item's values under tags 5563 and 4237,
 * posts the SOAP request, strips and URL-decodes the reply and parses TransXML into responseCode
 * and errorMsg. onPostExecute broadcasts RESTAURANT_BOOKING_AND_WAITING_RESULT, adding the error
 * text only when the code is not "00". Caught exceptions instead broadcast
 * API_RESPONSE_CODE_FAILED with a negative code and leave responseCode null.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.InfoItem.RestaurantItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RestaurantBookingAndWaitingAsync extends AsyncTask<String, Void, Void> {

    private String cardNumber;
    private String loginPw;
    private String type;
    /**
     * Every booking detail is read from this item while the payload is built. If it is null, the
     * first getter call throws and the request ends in the -2 branch.
     */
    private RestaurantItem restaurantItem;

    /**
     * Filled only by the parse loop on the worker thread. It stays null on exceptions or when no
     * TransXML element is present, which suppresses the result broadcast.
     */
    private String responseCode;
    /**
     * Empty by default, so non-"00" results still carry a non-null message extra.
     */
    private String errorMsg = "";
    private Context mContext;

    /**
     * The constructor stores references only, so the RestaurantItem is read later on the worker
     * thread. Changes made to it before the task runs will appear in the request.
     */
    public RestaurantBookingAndWaitingAsync(Context context, String cardNumber, String loginPw, String type, RestaurantItem restaurantItem) {
        mContext = context;
        this.cardNumber = cardNumber;
        this.loginPw = loginPw;
        this.type = type;
        this.restaurantItem = restaurantItem;
    }


    /**
     * Unlike the password requests, this payload carries a card number and login password (tags
     * 0200 and 0232) and no registration id.
     */
    private void restaurantBookingConnect(Context context, String cardNumber, String loginPw, String type, RestaurantItem restaurantItem) {
        try {

            String dataOrigin = "";
            dataOrigin += ConnectData.xmlTag("0100", "0300");
            dataOrigin += ConnectData.xmlTag("0200", cardNumber);
            dataOrigin += ConnectData.xmlTag("0232", loginPw);
            dataOrigin += ConnectData.xmlTag("0300", "340000");
            dataOrigin += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());
            dataOrigin += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());
            dataOrigin += ConnectData.xmlTag("4100", ConnectData.getUDID(context));
            dataOrigin += ConnectData.xmlTag("4200", "90291319");
            dataOrigin += ConnectData.xmlTag("5509", "A");
            // The ten 5563xx tags are built and concatenated first, and that string is passed as
            // the value of tag 5563, nesting them. Getter results are inserted as returned, for
            // example the eat time list as one value.
            dataOrigin += ConnectData.xmlTag("5563",
                    ConnectData.xmlTag("556301", type) +
                            ConnectData.xmlTag("556302", restaurantItem.getEatDate()) +
                            ConnectData.xmlTag("556303", restaurantItem.getEatTimeList()) +
                            ConnectData.xmlTag("556308", restaurantItem.getAdultQty()) +
                            ConnectData.xmlTag("556309", restaurantItem.getChildQty()) +
                            ConnectData.xmlTag("556310", restaurantItem.getCustomerName()) +
                            ConnectData.xmlTag("556311", restaurantItem.getCustomerGender()) +
                            ConnectData.xmlTag("556312", restaurantItem.getCustomerPhoneNumber()) +
                            ConnectData.xmlTag("556314", restaurantItem.getCustomerComments()) +
                            ConnectData.xmlTag("556315", restaurantItem.getDiningPurpose())
            );
            // Nests the restaurant ID and brand ID the same way, under tag 4237, after the 5563
            // block.
            dataOrigin += ConnectData.xmlTag("4237",
                    ConnectData.xmlTag("423702", restaurantItem.getID()) +
                            ConnectData.xmlTag("423716", restaurantItem.getBrandID())
            );

            String soap = "";
            soap += "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body><ChiefPosService xmlns=\"http://pos.example/\"><receiveData>";
            // The nested payload is URL-encoded as a whole, so the inner tags travel as escaped
            // text inside receiveData.
            soap += URLEncoder.encode("<Trans>" + dataOrigin + "</Trans>", "utf-8");
            soap += "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";
            // This network call blocks, which is why it runs only from doInBackground. A null
            // result would make the replace below throw, giving -2.
            String postString = HttpConnectUtils.HttpConnectAddSoap(soap);

            // The exact-match removal of the response envelope only works when the header and
            // footer match character for character. Otherwise the envelope stays in the string
            // handed to URLDecoder.
            String convertedString = postString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos.example/\"><ChiefPosServiceResult>", "");
            convertedString = convertedString.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            convertedString = URLDecoder.decode(convertedString, "utf-8");


            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(convertedString); // getting DOM element
            NodeList nl = doc.getElementsByTagName("TransXML");
            // The last TransXML element sets the final code. For example, two elements with T3900
            // "00" then empty give "96".
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String responseCodeTemp = parser.getValue(e, "T3900");
                String errorMsgTemp = parser.getValue(e, "T3920");
                if (errorMsgTemp != null && !errorMsgTemp.equals("")) {
                    errorMsg = errorMsgTemp;
                }
                // A non-empty T3900 is copied through; a missing or empty one becomes "96". Either
                // way a parsed element leaves a non-null code.
                if (responseCodeTemp != null && !responseCodeTemp.equals("")) {
                    responseCode = responseCodeTemp;
                } else {
                    responseCode = "96";
                }

            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.putExtra("ApiResponseCode", "-10");
            intent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
            intent.setAction("API_RESPONSE_CODE_FAILED");
            // The null check only skips sendBroadcast; the method returns right after either way.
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
        // The task takes no execute arguments; it uses the values captured by the constructor.
        restaurantBookingConnect(mContext, cardNumber, loginPw, type, restaurantItem);
        return null;
    }

    /**
     * This runs even after a caught exception, when responseCode is still null. No result is
     * broadcast in that case, so receivers see only the failure broadcast.
     */
    @Override
    public void onPostExecute(Void temp) {
        super.onPostExecute(temp);
        Intent intent = new Intent();
        intent.putExtra("ApiResponseCode", responseCode);
        // Both branches set the same action, and only the extras differ. A code of "00" sends just
        // ApiResponseCode, while any other code, such as "96", also sends ApiResponseErrorMsg,
        // which may be empty. The "00".equals form also tolerates a null code before the check
        // below.
        if ("00".equals(responseCode)) {
            intent.setAction("RESTAURANT_BOOKING_AND_WAITING_RESULT");
        } else {
            intent.putExtra("ApiResponseErrorMsg", errorMsg);
            intent.setAction("RESTAURANT_BOOKING_AND_WAITING_RESULT");
        }
        if (responseCode == null || mContext == null){
            return;
        }
        mContext.sendBroadcast(intent);
    }

}
