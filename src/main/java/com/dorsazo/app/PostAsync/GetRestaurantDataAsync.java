/*
 * Fetches restaurant data for a brand, date and time slot from a SOAP service on a background
 * thread, and turns the reply into a list of RestaurantItem objects. The constructor fills the
 * fields that carry the request inputs, and the task leaves responseCode and errorMsg behind for
 * the caller to read once it finishes. The work builds a tagged XML transaction, URL-encodes it
 * into a SOAP envelope, strips the envelope off the reply, URL-decodes and parses it, then reads
 * each TransXML element. A non-"00" outcome or a caught exception is reported by broadcasting an
 * API_RESPONSE_CODE_FAILED intent with ApiResponseCode and ApiResponseErrorMsg extras.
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
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.InfoItem.RestaurantItem;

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
 * The arguments given to execute are not used, no progress is published, and the result is the
 * parsed list or null.
 */
public class GetRestaurantDataAsync extends AsyncTask<String, Void, ArrayList<RestaurantItem>> {

    public Context context;
    /**
     * Holds the last T3900 value read from the reply, or "96" when that value is empty. It stays
     * null if the reply has no TransXML element. It is public so code holding the task can inspect
     * it after the work ends.
     */
    public String responseCode;
    /**
     * Starts empty and is replaced only by non-empty T3920 text, so the last non-empty message
     * across all TransXML elements wins.
     */
    public String errorMsg = "";
    public String cardNumber;
    public String restaurantName;
    public String restaurantId;
    public String reserveDate;
    public String reserveTime;
    public String brandId;

    /**
     * Only stores the request inputs; nothing is checked here, so null or empty values reach
     * ConnectData.xmlTag as given.
     */
    public GetRestaurantDataAsync(Context context, String cardNumber, String restaurantName, String restaurantId, String reserveDate, String reserveTime, String brandId) {
        this.context = context;
        this.cardNumber = cardNumber;
        this.restaurantName = restaurantName;
        this.restaurantId = restaurantId;
        this.reserveDate = reserveDate;
        this.reserveTime = reserveTime;
        this.brandId = brandId;
    }

    @Override
    public ArrayList<RestaurantItem> doInBackground(String... params) {

        // Every input comes from the fields set in the constructor rather than from params.
        ArrayList<RestaurantItem> mRestaurantDataList = getRestaurantDataConnect(context, cardNumber, restaurantName, restaurantId, reserveDate, reserveTime, brandId);

        return mRestaurantDataList;
    }

    /**
     * Returns the parsed list on success. It returns the same list, possibly empty, when the
     * server answers with a non-"00" code and a context is present. It returns null on a failure
     * path with no context, and whenever an exception is caught.
     */
    private ArrayList<RestaurantItem> getRestaurantDataConnect(Context context, String cardNumber, String restaurantName, String restaurantId, String reserveDate, String reserveTime, String brandId) {
        ArrayList<RestaurantItem> mRestaurantDataList = new ArrayList<RestaurantItem>();

        try {
            // The query password is read from shared preferences at call time, so it reflects
            // whatever value was stored last.
            String MemberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

            //xml send transaction
            String sendTrans = "";

            // Tags are appended in this fixed order; each xmlTag call adds one element to the flat
            // string that is later wrapped in <Trans>.
            sendTrans += ConnectData.xmlTag("0100", "0100");//訊息種類代號
            sendTrans += ConnectData.xmlTag("0200", cardNumber);//交易卡號
            sendTrans += ConnectData.xmlTag("0232", MemberLoginPw);//查詢使用密碼
            sendTrans += ConnectData.xmlTag("0300", "279500");//交易別代碼
            sendTrans += ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString());//資料輸入時間
            sendTrans += ConnectData.xmlTag("1300", ConnectData.getCurrentDateString());//資料輸入日期
            sendTrans += ConnectData.xmlTag("4100", ConnectData.getUDID(context));//編碼A
            sendTrans += ConnectData.xmlTag("4200", "YOUR_MERCHANT_CODE");//編碼B
            sendTrans += ConnectData.xmlTag("5509", "A");//資料來源（客戶）

            // Brand, date and slot are built as a separate string first so that they go out nested
            // inside a single 5563 tag rather than as top-level tags.
            String sendT5563 = "";
            sendT5563 += ConnectData.xmlTag("556302", brandId);//品牌代碼
            sendT5563 += ConnectData.xmlTag("556308", reserveDate);//預約日期
            sendT5563 += ConnectData.xmlTag("556309", reserveTime);//預約用餐時段
            sendTrans += ConnectData.xmlTag("5563", sendT5563);

            // Same nesting pattern: restaurant id and name are grouped under one 4237 tag.
            String sendT4237 = "";
            sendT4237 += ConnectData.xmlTag("423702", restaurantId);//餐廳代碼
            sendT4237 += ConnectData.xmlTag("423716", restaurantName);
            sendTrans += ConnectData.xmlTag("4237", sendT4237);

            // URL-encoding turns the inner <Trans> XML into plain text, so it can sit inside
            // receiveData without being read as SOAP markup; the reply payload is decoded the same
            // way further down.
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
            // These two replace calls peel the SOAP wrapper off the reply by exact text match. If
            // the server sends the attributes in another order or adds whitespace, nothing is
            // removed and the parser receives the whole envelope instead of the bare TransXML
            // payload.
            xmlTrans2 = xmlTrans2.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://posservice.example/\"><ChiefPosServiceResult>", "");
            xmlTrans2 = xmlTrans2.replace("</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>", "");

            // A malformed percent sequence makes URLDecoder throw IllegalArgumentException, which
            // falls through to the general Exception handler with code -1.
            String xmlTrans3 = URLDecoder.decode(xmlTrans2, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlTrans3);
            // Every TransXML element is processed and all of them add to the same list. When there
            // are several, responseCode ends up with the value from the last one.
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                //回應代碼
                responseCode = parser.getValue(e, "T3900");
                String T3920 = parser.getValue(e, "T3920");
                if (T3920 != null && !T3920.equals("")) {
                    errorMsg = T3920;
                }

                // A missing or empty code counts as failure and becomes "96" in the else branch,
                // so the broadcast below still fires.
                if (responseCode != null && !responseCode.equals("")) {
                    if (parser.getValue(e, "T3900").equals("00")) {

                        //查詢餐廳
                        NodeList nlRestaurant = e.getElementsByTagName("T4237");
                        if (nlRestaurant.getLength() > 0) {
                            for (int k = 0; k < nlRestaurant.getLength(); k++) {
                                // Every field is fetched from e by tag name with the same index k,
                                // so the k-th value of each tag goes into the k-th RestaurantItem.
                                // The loop runs once per T4237 element.
                                String restaurantItemId = parser.getChildValue(e, "T423702", k);//餐廳代碼
                                String restaurantItemName = parser.getChildValue(e, "T423703", k);//中文名稱
                                String restaurantPhone = parser.getChildValue(e, "T423704", k);//聯絡電話
                                String restaurantAddress = parser.getChildValue(e, "T423706", k);//餐廳地址
                                String restaurantImage = parser.getChildValue(e, "T423709", k);//餐廳影像
                                String restaurantWebBooking = parser.getChildValue(e, "T423710", k);//網路訂位可用
                                String restaurantWebWaiting = parser.getChildValue(e, "T423711", k);//網路候位可用
                                String restaurantBrandId = parser.getChildValue(e, "T423716", k);//品牌代碼
                                String restaurantBrandLogo = parser.getChildValue(e, "T423718", k);//品牌Logo影像
                                String restaurantEstimatedWaitingMin = parser.getChildValue(e, "T423719", k);//預估候位時間(分鐘)
                                String restaurantWaitingCount = parser.getChildValue(e, "T423720", k);//前方候位組數
                                String restaurantImageList = parser.getChildValue(e, "T423723", k);//圖片列表

                                restaurantItemId = StringCheck.checkStringNotNull(restaurantItemId);
                                restaurantItemName = StringCheck.checkStringNotNull(restaurantItemName);
                                restaurantPhone = StringCheck.checkStringNotNull(restaurantPhone);
                                restaurantAddress = StringCheck.checkStringNotNull(restaurantAddress);
                                restaurantImage = StringCheck.checkStringNotNull(restaurantImage);
                                restaurantWebBooking = StringCheck.checkStringNotNull(restaurantWebBooking);
                                restaurantWebWaiting = StringCheck.checkStringNotNull(restaurantWebWaiting);
                                restaurantBrandId = StringCheck.checkStringNotNull(restaurantBrandId);
                                restaurantBrandLogo = StringCheck.checkStringNotNull(restaurantBrandLogo);
                                restaurantEstimatedWaitingMin = StringCheck.checkStringNotNull(restaurantEstimatedWaitingMin);
                                restaurantWaitingCount = StringCheck.checkStringNotNull(restaurantWaitingCount);
                                restaurantImageList = StringCheck.checkStringNotNull(restaurantImageList);

                                RestaurantItem object = new RestaurantItem();
                                object.setID(restaurantItemId);
                                object.setName(restaurantItemName);
                                object.setPhoneNumber(restaurantPhone);
                                object.setAddress(restaurantAddress);
                                object.setRestaurantImage(restaurantImage);
                                object.setWebBookingEnabled(restaurantWebBooking);
                                object.setWebWaitingEnabled(restaurantWebWaiting);
                                object.setBrandID(restaurantBrandId);
                                object.setBrandLogo(restaurantBrandLogo);
                                object.setEstimatedWaitingMinutes(restaurantEstimatedWaitingMin);
                                object.setWaitingCount(restaurantWaitingCount);
                                object.setMenusImageList(restaurantImageList);

                                mRestaurantDataList.add(object);
                            }
                        }

                        //查詢品牌用餐時段
                        NodeList nlEatTime = e.getElementsByTagName("T5563");
                        if (nlEatTime.getLength() > 0) {
                            for (int k = 0; k < nlEatTime.getLength(); k++) {
                                String eatTimeList = parser.getChildValue(e, "T556303", k);//預約用餐時段列表

                                eatTimeList = StringCheck.checkStringNotNull(eatTimeList);

                                // Time-slot entries are RestaurantItem objects that carry only an
                                // eat-time list. They are appended to the same list after that
                                // element's restaurants, so readers of the list get restaurants
                                // followed by these slot-only items.
                                RestaurantItem object = new RestaurantItem();
                                object.setEatTimeList(eatTimeList);
                                mRestaurantDataList.add(object);
                            }
                        }

                    }
                } else {
                    responseCode = "96";
                }
            }

            // If the reply held no TransXML element, responseCode is still null here. This call
            // then throws NullPointerException, and the -2 handler reports the failure instead.
            if (!responseCode.equals("00")) {
                Intent intent = new Intent();
                intent.setAction("API_RESPONSE_CODE_FAILED");
                intent.putExtra("ApiResponseCode", responseCode);
                intent.putExtra("ApiResponseErrorMsg", errorMsg);
                // The intent is built before the context check, but with no context the method
                // returns null instead of the list and sends nothing.
                if (context == null) {
                    return null;
                }
                context.sendBroadcast(intent);
            }

        } catch (ClientProtocolException e) {
            // ClientProtocolException and SocketTimeoutException both extend IOException, so their
            // handlers must stay ahead of the IOException one for the code to compile. Each
            // handler broadcasts its own code (-10, -11, -2, -4, -1) and returns null.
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

        // Reached on success and after a failure-code broadcast. The list can be empty, for
        // example when the code is "00" but the reply holds no T4237 or T5563 element.
        return mRestaurantDataList;
    }

}
