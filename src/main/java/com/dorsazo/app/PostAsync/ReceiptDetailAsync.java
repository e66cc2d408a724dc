/*
 * Runs a receipt-detail query off the main thread. The constructor stores the card number,
 * password, period and optional paging counts, and doInBackground passes them to
 * currentReceiptDetailConnect. That method builds a tagged request, URL-encodes it into a SOAP
 * envelope, posts it with HttpConnectUtils, strips the SOAP wrapper from the reply, URL-decodes it
 * and parses it with XMLParser. For each TransXML element whose T3900 is "00", it turns every
 * T5542 element into a ReceiptDetailItem and copies any T5596 counters into static CountItem
 * setters. Failure codes and caught exceptions are reported by broadcasting
 * API_RESPONSE_CODE_FAILED through the stored Context.
 */
package com.dorsazo.app.PostAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.HttpConnectUtils;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.CountItem;
import com.dorsazo.app.InfoItem.ReceiptDetailItem;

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
 * An AsyncTask whose String varargs are ignored; every input comes from the constructor, and the
 * result is the parsed receipt list, an empty list, or null on the failure paths.
 */
public class ReceiptDetailAsync extends
    AsyncTask<String, Void, ArrayList<ReceiptDetailItem>> {

  /**
   * Used to read the device id for the request and to send failure broadcasts; when it is null, no
   * broadcast is sent.
   */
  private Context mContext;
  /**
   * Request inputs copied from the constructor; the two count strings decide whether the T5596
   * paging block is sent.
   */
  private String cardNumber, logonPassword, chosenPeriod, total_count_s,
      received_count_s;
  /** 電文錯誤回應碼 */
  private String errorCode;
  /** 電文回應錯誤訊息 */
  private String errorMsg = "";

  /**
   * total_count and received_count must be non-null, because they are compared with equals before
   * the request is sent; passing "" for either one leaves out the paging block.
   */
  public ReceiptDetailAsync(Context context, String cardNumber,
      String logonPassword, String chosenPeriod, String total_count,
      String received_count) {
    this.mContext = context;
    this.cardNumber = cardNumber;
    this.logonPassword = logonPassword;
    this.chosenPeriod = chosenPeriod;
    this.total_count_s = total_count;
    this.received_count_s = received_count;
  }

  /**
   * The params argument is not read; the constructor values are forwarded instead, so execute()
   * can be called with no arguments.
   */
  @Override
  public ArrayList<ReceiptDetailItem> doInBackground(String... params) {
    return currentReceiptDetailConnect(mContext, cardNumber, logonPassword,
        chosenPeriod, total_count_s, received_count_s);
  }

  /**
   * Returns the receipt list when a reply is parsed, which may be empty when T3900 is not "00" or
   * no T5542 is present. Returns null when an exception is caught, or when an error code is seen
   * and there is no Context to broadcast on.
   */
  private ArrayList<ReceiptDetailItem> currentReceiptDetailConnect(
      Context mContext, String cardNumber, String logonPassword,
      String chosenPeriod, String total_count_s, String received_count_s) {
    // Stays null until the reply is parsed; every catch below returns null on its own, so this
    // value only matters on the normal path.
    ArrayList<ReceiptDetailItem> rDIs = null;
    // The request body is a run of xmlTag fields: fixed header values, the caller's card number,
    // password and period, the current time and date, and the device id read through the Context.
    try {
      // 傳入Data
      String dataSend = ConnectData.xmlTag("0100", "0100")
          + ConnectData.xmlTag("0200", cardNumber)
          + ConnectData.xmlTag("0232", logonPassword)
          + ConnectData.xmlTag("0300", "217100")
          + ConnectData.xmlTag("1200", ConnectData.getCurrentTimeString())
          + ConnectData.xmlTag("1300", ConnectData.getCurrentDateString())
          + ConnectData.xmlTag("1304", chosenPeriod)
          + ConnectData.xmlTag("4100", ConnectData.getUDID(mContext))
          + ConnectData.xmlTag("4200", "90291319");
      dataSend += ConnectData.xmlTag("5509", "A");
      // The paging block is sent only when both counts are non-empty, with the T559601 and T559603
      // values nested inside one 5596 tag; for example, total "30" and received "10" adds both,
      // while a received value of "" sends neither.
      if (!total_count_s.equals("") && !received_count_s.equals("")) {
        dataSend += ConnectData.xmlTag(
            "5596",
            ConnectData.xmlTag("559601", total_count_s)
                + ConnectData.xmlTag("559603", received_count_s));
      }
      // URL-encoding turns the angle brackets of the Trans body into percent escapes, so the body
      // can sit inside receiveData as plain text.
      String dataEncode = URLEncoder.encode("<Trans>" + dataSend + "</Trans>", "utf-8");

      // A SOAP 1.1 envelope that calls ChiefPosService with the encoded request as its receiveData
      // argument.
      String strEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
          + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
          + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
          + "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
          + "<soap:Body><ChiefPosService xmlns=\"http://chiefpay.com/\">"
          + "<receiveData>" + dataEncode + "</receiveData>"
          + "</ChiefPosService></soap:Body></soap:Envelope>";
      // 開始通訊
      String POSStr = HttpConnectUtils.HttpConnectAddSoap(strEnvelope);
      // sendData and sendData2 are the exact opening and closing wrapper expected around the
      // result. replace removes them only on a character-for-character match, including the order
      // of the namespace attributes; otherwise the wrapper stays in the string that is decoded and
      // parsed.
      String sendData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
          + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
          + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
          + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
          + "<soap:Body><ChiefPosServiceResponse xmlns=\"http://chiefpay.com/\">"
          + "<ChiefPosServiceResult>";
      String sendData2 = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";

      String xmlStr = POSStr.replace(sendData, "").replace(sendData2, "");
      // Decoding comes after the wrapper is stripped, because the wrapper text is matched in its
      // raw form.
      xmlStr = URLDecoder.decode(xmlStr, "utf-8");

      // 解析字串
      XMLParser parser = new XMLParser();
      Document doc = parser.getDomElement(xmlStr);
      NodeList nl = doc.getElementsByTagName("TransXML");
      // The list is created before the loop, so a reply that parses but holds no receipts yields
      // an empty list rather than null.
      rDIs = new ArrayList<ReceiptDetailItem>();

      // 利用迴圈遞序取出節點
      for (int i = 0; i < nl.getLength(); i++) {
        // 局部剖析至所需資料區
        Element e = (Element) nl.item(i);
        // T3900 是否有值或是不是00(錯誤)
        errorCode = parser.getValue(e, "T3900");
        // Only a "00" code leads to receipt and counter extraction. The code read here is kept in
        // the field, so the value from the last TransXML element decides the check after the loop.
        if (errorCode != null && errorCode.equals("00")) {
          // The T5542 count is taken within e, and each child value is read as the j-th
          // occurrence inside e.
          NodeList nl_T5542 = e.getElementsByTagName("T5542"); // 判斷電子發票數量
          if (nl_T5542.getLength() > 0) {
            for (int j = 0; j < nl_T5542.getLength(); j++) {
              ReceiptDetailItem rDI = new ReceiptDetailItem();
              String T554201 = parser.getChildValue(e, "T554201", j); // 會計年月日
              // The date here and the total amount below default to "0" when absent or empty; the
              // other fields pass through checkStringNotNull instead.
              T554201 = (T554201 != null && !T554201.equals("")) ? StringParser
                  .formatTheNumber(T554201) : "0";
              rDI.setT554201(T554201); // 發票年、月、日
              String T554202 = parser.getChildValue(e, "T554202", j); // 格式代號
              String T554203 = parser.getChildValue(e, "T554203", j); // 發票號碼
              String T554204 = parser.getChildValue(e, "T554204", j); // 隨機碼
              String T554205 = parser.getChildValue(e, "T554205", j); // 當期流水號
              String T554207 = parser.getChildValue(e, "T554207", j); // 品項數量
              String T554208 = parser.getChildValue(e, "T554208", j); // 載具數量
              String T554209 = parser.getChildValue(e, "T554209", j); // 條碼數量
              T554202 = StringCheck.checkStringNotNull(T554202);
              T554203 = StringCheck.checkStringNotNull(T554203);
              T554204 = StringCheck.checkStringNotNull(T554204);
              T554205 = StringCheck.checkStringNotNull(T554205);
              T554207 = StringCheck.checkStringNotNull(T554207);
              T554208 = StringCheck.checkStringNotNull(T554208);
              T554209 = StringCheck.checkStringNotNull(T554209);

              rDI.setT554202(T554202);
              rDI.setT554203(T554203);
              rDI.setT554204(T554204);
              rDI.setT554205(T554205);
              rDI.setT554207(T554207);
              rDI.setT554208(T554208);
              rDI.setT554209(T554209);

              String T554210 = parser.getChildValue(e, "T554210", j); // 交易總金額
              if (T554210 != null && !T554210.equals("")) {
                T554210 = StringParser.formatTheNumber(T554210);
              } else {
                T554210 = "0";
              }
              rDI.setT554210(T554210);

              /***************************** 明細 ****************************/
              // 明細資料, read inside the j-th T5542 (e2) so that a receipt with several detail
              // lines cannot shift the next receipts onto its lines.
              Element e2 = (Element) nl_T5542.item(j);
              // Index 0 inside e2 takes only the first occurrence of each detail tag within this
              // receipt.
              String T554213 = parser.getChildValue(e2, "T554213", 0); // 品名
              String T554214 = parser.getChildValue(e2, "T554214", 0); // 數量
              String T554217 = parser.getChildValue(e2, "T554217", 0); // 單價
              String T554219 = parser.getChildValue(e2, "T554219", 0); // 備註
              String T554220 = parser.getChildValue(e2, "T554220", 0); // 卡別圖示
              String T554221 = parser.getChildValue(e2, "T554221", 0); // 圖別說明
              String T554222 = parser.getChildValue(e2, "T554222", 0); // 卡別編號
              String T554223 = parser.getChildValue(e2, "T554223", 0); // 卡別卡號
              String T554224 = parser.getChildValue(e2, "T554224", 0); // 專欄
              String T554225 = parser.getChildValue(e2, "T554225", 0); // 專欄資料
              String T554226 = parser.getChildValue(e2, "T554226", 0); // 專欄資料長度
              String T554241 = parser.getChildValue(e2, "T554241", 0); // 條碼格式化資料長度
              String T554242 = parser.getChildValue(e2, "T554242", 0); // 條碼格式化資料1
              String T554243 = parser.getChildValue(e2, "T554243", 0); // 條碼格式化資料2
              String T554244 = parser.getChildValue(e2, "T554244", 0); // 條碼格式化資料3
              T554213 = StringCheck.checkStringNotNull(T554213);
              T554214 = StringCheck.checkStringNotNull(T554214);
              T554217 = StringCheck.checkStringNotNull(T554217);
              T554219 = StringCheck.checkStringNotNull(T554219);
              T554220 = StringCheck.checkStringNotNull(T554220);
              T554221 = StringCheck.checkStringNotNull(T554221);
              T554222 = StringCheck.checkStringNotNull(T554222);
              T554223 = StringCheck.checkStringNotNull(T554223);
              T554224 = StringCheck.checkStringNotNull(T554224);
              T554225 = StringCheck.checkStringNotNull(T554225);
              T554226 = StringCheck.checkStringNotNull(T554226);
              T554241 = StringCheck.checkStringNotNull(T554241);
              T554242 = StringCheck.checkStringNotNull(T554242);
              T554243 = StringCheck.checkStringNotNull(T554243);
              T554244 = StringCheck.checkStringNotNull(T554244);

              rDI.setT554213(T554213);
              rDI.setT554214(T554214);
              rDI.setT554217(T554217);
              rDI.setT554219(T554219);
              rDI.setT554220(T554220);
              rDI.setT554221(T554221);
              rDI.setT554222(T554222);
              rDI.setT554223(T554223);
              rDI.setT554224(T554224);
              rDI.setT554225(T554225);
              rDI.setT554226(T554226);
              rDI.setT554241(T554241);
              rDI.setT554242(T554242);
              rDI.setT554243(T554243);
              rDI.setT554244(T554244);
              // The loop bound counts T554211 tags across the whole document, while each value is
              // read inside e2; null or empty values are skipped. If the document has no T554211
              // at all, the setter is never called. The same pattern repeats for T554212 and
              // T554218 below.
              NodeList nl_T554211 = doc.getElementsByTagName("T554211"); // 專欄
              if (nl_T554211.getLength() > 0) {
                ArrayList<String> al = new ArrayList<String>();
                for (int k = 0; k < nl_T554211.getLength(); k++) {
                  String str = parser.getChildValue(e2, "T554211", k);
                  if (str != null && !str.equals("")) {
                    al.add(str);
                  }
                }
                rDI.setT554211(al);
              }
              NodeList nl_T554212 = doc.getElementsByTagName("T554212"); // 專欄說明
              if (nl_T554212.getLength() > 0) {
                ArrayList<String> al = new ArrayList<String>();
                for (int k = 0; k < nl_T554212.getLength(); k++) {
                  String str = parser.getChildValue(e2, "T554212", k);
                  if (str != null && !str.equals("")) {
                    al.add(str);
                  }
                }
                rDI.setT554212(al);
              }
              NodeList nl_T554218 = doc.getElementsByTagName("T554218"); // 特別品項
              if (nl_T554218.getLength() > 0) {
                ArrayList<String> al = new ArrayList<String>();
                for (int k = 0; k < nl_T554218.getLength(); k++) {
                  String str = parser.getChildValue(e2, "T554218", k);
                  if (str != null && !str.equals("")) {
                    al.add(str);
                  }
                }
                rDI.setT554218(al);
              }
              rDIs.add(rDI);
            }
          }
          // 判斷剩餘數量總數

          NodeList nl_T5596 = e.getElementsByTagName("T5596");
          // Every T5596 element writes to the same static CountItem setters, so when there are
          // several, the last one's values win; as with the receipts, each counter is read as the
          // j-th occurrence inside e.
          if (nl_T5596.getLength() > 0) {
            for (int j = 0; j < nl_T5596.getLength(); j++) {

              String Total_count = parser.getChildValue(e, "T559601", j); // 欲接收總數
              String SentCount = parser.getChildValue(e, "T559602", j);
              String Received_Count = parser.getChildValue(e, "T559603", j); // 已接收筆數
              String Record_Left = parser.getChildValue(e, "T559604", j); // 剩餘發票筆數

              // check是否是數字
              int total_count = StringCheck.checkIsNumber(Total_count) ? Integer
                  .valueOf(Total_count) : 0;
              int sent_count = StringCheck.checkIsNumber(SentCount) ? Integer
                  .valueOf(SentCount) : 0;
              int received_count = StringCheck
                  .checkIsNumber(Received_Count) ? Integer
                  .valueOf(Received_Count) : 0;
              int record_count = StringCheck.checkIsNumber(Record_Left) ? Integer
                  .valueOf(Record_Left) : 0;

              // These setters are called on the class, so the counts are shared static state that
              // other code can read after the task; they are not part of the returned list.
              CountItem.setTotal_count(total_count);
              CountItem.setSent_count(sent_count);
              CountItem.setReceived_count(received_count);
              CountItem.setRecord_count(record_count);

            }
          }
        }
        // A missing or empty T3900 becomes "96", so the check after the loop treats it as a
        // failure and broadcasts "96".
        if (errorCode == null || errorCode.equals("")) {
          errorCode = "96";
        }
        // The message is read whatever the code is; a non-empty T3920 replaces the earlier
        // message, and otherwise errorMsg keeps its previous value, which starts as "".
        String errmsg = parser.getValue(e, "T3920");

        if (errmsg != null && !errmsg.equals("")) {
          errorMsg = errmsg;
        }
      }
      // If the reply held no TransXML element, errorCode is still null here and equals throws
      // NullPointerException, which the handler below reports as "-2". On a non-"00" code with a
      // Context, the broadcast is sent and the method then goes on to return the list built so
      // far.
      if (!errorCode.equals("00")) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
        broadcastIntent.putExtra("ApiResponseCode", errorCode);
        broadcastIntent.putExtra("ApiResponseErrorMsg", errorMsg);
        // Without a Context the failure cannot be broadcast, so null is returned instead of the
        // list.
        if (mContext != null) {
          mContext.sendBroadcast(broadcastIntent);
        } else {
          return null;
        }
      }
    }

    catch (ClientProtocolException e) {
      // ClientProtocolException and SocketTimeoutException are subclasses of IOException, so their
      // handlers must stay above the IOException one, because the compiler rejects a subclass
      // catch placed after its superclass. Each handler logs the trace, broadcasts its own code
      // (-10, -11, -4, -2 or -1) and returns null.
      e.printStackTrace();
      Intent broadcastIntent = new Intent();
      broadcastIntent.putExtra("ApiResponseCode", "-10");
      broadcastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-10)");
      broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
      if (mContext != null) {
        mContext.sendBroadcast(broadcastIntent);
      }
      return null;
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
      Intent broadcastIntent = new Intent();
      broadcastIntent.putExtra("ApiResponseCode", "-11");
      broadcastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-11)");
      broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
      if (mContext != null) {
        mContext.sendBroadcast(broadcastIntent);
      }
      return null;
    } catch (IOException e) {
      // Other I/O failures end here with -4, including UnsupportedEncodingException from the URL
      // encoder or decoder.
      e.printStackTrace();
      Intent broadcastIntent = new Intent();
      broadcastIntent.putExtra("ApiResponseCode", "-4");
      broadcastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-4)");
      broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
      if (mContext != null) {
        mContext.sendBroadcast(broadcastIntent);
      }
      return null;
    } catch (NullPointerException e) {
      // Covers null inputs, a null reply or parse result, and the null errorCode case above.
      e.printStackTrace();
      Intent broadcastIntent = new Intent();
      broadcastIntent.putExtra("ApiResponseCode", "-2");
      broadcastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-2)");
      broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
      if (mContext != null) {
        mContext.sendBroadcast(broadcastIntent);
      }
      return null;
    } catch (Exception e) {
      // Any remaining exception ends here with -1.
      e.printStackTrace();
      Intent broadcastIntent = new Intent();
      broadcastIntent.putExtra("ApiResponseCode", "-1");
      broadcastIntent.putExtra("ApiResponseErrorMsg", "網路發生錯誤，請稍後再試。(-1)");
      broadcastIntent.setAction("API_RESPONSE_CODE_FAILED");
      if (mContext != null) {
        mContext.sendBroadcast(broadcastIntent);
      }
      return null;
    }
    // Reached both on success and after a failure broadcast sent through a Context; in the second
    // case the list holds whatever was parsed, often nothing.
    return rDIs;
  }

}
