/*
 * Holds the endpoint strings, SOAP envelope pieces and shop identifier, plus static helpers that
 * build request fields. The date and time helpers return fixed-width digit strings. getUDID
 * shortens the Android ID. The tag helpers wrap a value in an element whose name is T followed by
 * the given name. isFormat is shared mutable state that HttpConnectUtilsCheckMaintain reads on
 * each call.
 */
package com.dorsazo.app.ConnectUtils;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;

public class ConnectData {
    /**
     * true selects urlCheckMaintainConnect and false selects the test address, read once per
     * request.
     */
    public static boolean isFormat = true;

    public static final String urlTestConnect = "https://apptest.store.example/WSChiefPos.asmx";
    public static final String urlConnect = "https://app.store.example/WSChiefPos.asmx";

    public static final String urlTestCheckMaintainConnect = "https://csapp.";
    public static final String urlCheckMaintainConnect = "https://csapp.";

    public static final String shopId = "YOUR_SHOP_ID";

    /**
     * Request text goes between postHead and postBottom, inside the receiveData element of a
     * ChiefPosService SOAP body.
     */
    public static final String postHead = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pay.example/\"><receiveData>";
    public static final String postBottom = "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

    public static final String beforeEncodeHead = "<Trans>";
    public static final String beforeEncodeBottom = "</Trans>";

    public static final String responseHead = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pay.example/\"><ChiefPosServiceResult>";
    public static final String responseBottom = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";

    /**
     * Returns the last eight characters of ANDROID_ID; an ID shorter than eight characters comes
     * back whole.
     */
    public static String getUDID(Context context) {
        String UDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (UDID.length() >= 8) {
            return UDID.substring(UDID.length() - 8, UDID.length());
        }
        return UDID;
    }

    /**
     * Builds year, then two-digit month, then two-digit day, from the default Calendar.
     */
    public static String getCurrentDateString() {
        String cuDate;

        Calendar cal = Calendar.getInstance();

        String strYear = String.valueOf(cal.get(Calendar.YEAR));
        // Prefixing "00" and keeping the last two digits pads the value to width two: month 3
        // gives "003", cut to "03", and month 12 gives "0012", cut to "12".
        String strMonth = "00" + String.valueOf(cal.get(Calendar.MONTH) + 1);
        String strDay = "00" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH));

        if (strMonth.length() == 3) strMonth = strMonth.substring(1, 3);
        else if (strMonth.length() == 4) strMonth = strMonth.substring(2, 4);
        else strMonth = "";
        if (strDay.length() == 3) strDay = strDay.substring(1, 3);
        else if (strDay.length() == 4) strDay = strDay.substring(2, 4);
        else strDay = "";

        cuDate = strYear + strMonth + strDay;

        return cuDate;
    }

    public static String getCurrentTimeString() {
        String cuDate;

        Calendar cal = Calendar.getInstance();

        // Uses the same padding as the date, so hour 9 becomes "009" and then "09"; the result is
        // six digits, HHmmss, on the 24-hour clock.
        String strHour = "00" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String strMin = "00" + String.valueOf(cal.get(Calendar.MINUTE));
        String strSec = "00" + String.valueOf(cal.get(Calendar.SECOND));

        if (strHour.length() == 3) strHour = strHour.substring(1, 3);
        else if (strHour.length() == 4) strHour = strHour.substring(2, 4);
        else strHour = "";
        if (strMin.length() == 3) strMin = strMin.substring(1, 3);
        else if (strMin.length() == 4) strMin = strMin.substring(2, 4);
        else strMin = "";
        if (strSec.length() == 3) strSec = strSec.substring(1, 3);
        else if (strSec.length() == 4) strSec = strSec.substring(2, 4);
        else strSec = "";

        cuDate = strHour + strMin + strSec;

        return cuDate;
    }

    /**
     * Wraps c as <Ts>c</Ts>, so ("Id", "5") gives "<TId>5</TId>"; an empty or null c gives "" and
     * the field is dropped.
     */
    public static String xmlTag(String s, String c) {
        try {
            if (c != null) {
                s = "<T" + s + ">" + c + "</T" + s + ">";
                if (c.equals("")) {
                    return "";
                }
                return s;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Unlike xmlTag, keeps the tag for an empty value, so ("Id", "") gives "<TId></TId>"; only a
     * null name or value gives "".
     */
    public static String xmlTagConstraintTag(String s, String c) {
        try {
            if (s == null || c == null) {
                return "";
            }
            s = "<T" + s + ">" + c + "</T" + s + ">";
            return s;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }
}
