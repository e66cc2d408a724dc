/*
 * Formats and parses the strings this app shows for receipts, points and dates. It handles
 * Gregorian yyyyMMdd and HHmmss values, ROC-year two-month periods such as "113 年 05 - 06 月",
 * single months such as "113 年 05 月", and fixed-width record lines. Period and month labels go
 * through getPureCurrentPeriod or getPureCurrentMonth, which strip the label text down to digits,
 * so the year and month can be cut by position before getChoosePeriod or getChooseMonth build a
 * new label. Record lines are first widened by toCharacterArray, so each CJK ideograph takes two
 * slots, and are then cut by column with subStringParser, which drops spaces. Every method is
 * static, no state is kept, and methods that take a Context only read string resources from it.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;

import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringParser {

    /**
     * Adds a comma before every third digit, counting from the right, by walking the decimal
     * string backwards and prepending one character at a time; for example, 1234567 gives
     * "1,234,567".
     */
    public static String formatMoney(Integer money) {

        String moneyString = String.valueOf(money);
        String tempStr = "";

        int count = 0;
        for (int i = moneyString.length() - 1; i >= 0; i--) {

            tempStr = moneyString.charAt(i) + tempStr;
            count++;

            // The length test stops a leading comma when the digit count is an exact multiple of
            // three; for example, 123456 gives "123,456" and not ",123,456".
            if (count % 3 == 0 && count != moneyString.length()) {

                tempStr = "," + tempStr;
            }
        }

        return tempStr;
    }

    /**
     * Divides an integer string by 100 and drops the remainder, so "12345" becomes "123"; input
     * that does not parse as an int is returned unchanged.
     */
    public static String formatTheNumber(String s) {

        try {
            int myNum = Integer.valueOf(s) / 100;
            s = String.valueOf(myNum);

        } catch (NumberFormatException nfe) {

        }

        return s;
    }

    /**
     * Strips a period label down to digits; for example, "113 年 05 - 06 月" gives "1130506". The
     * three replacements run in this order, and null gives an empty string.
     */
    public static String getPureCurrentPeriod(String s) {

        if (s == null) {
            return "";
        }

        return s.replace(" 年 ", "").replace(" - ", "").replace(" 月", "");
    }

    /**
     * Turns a period label into a Gregorian yyyyMM value built from the period's first month; for
     * example, "113 年 05 - 06 月" is stripped to "1130506", then 113 + 1911 = 2024 and "05" are
     * joined to give "202405".
     */
    public static String getApiTypeCurrentPeriod(String s) {

        if (s == null) {
            return "";
        }

        s = s.replace(" 年 ", "").replace(" - ", "").replace(" 月", "");
        // Shorter stripped strings are returned as they are; the conversion needs a three-digit
        // ROC year followed by two month digits.
        if (s.length() >= 5) {

            s = String.valueOf(Integer.valueOf(s.substring(0, 3)) + 1911) + s.substring(3, 5);
        }

        return s;
    }

    /**
     * Multiplies count by unit price, scales the result by discount read as a percentage, and
     * rounds to the nearest int; for example, count 3, price 100 and discount "85" give 300 × 0.85
     * = "255".
     */
    private static String getCalculateAmount(String count, String price, String discount) {

        int iCount = Integer.valueOf(count);
        int iPrice = Integer.valueOf(price);
        double rate = Double.valueOf(discount) / 100.0;
        // The product is computed in int arithmetic before it is widened to double.
        double amount = iCount * iPrice;

        return String.valueOf((int) Math.round(amount * rate));
    }

    /**
     * Strips a single-month label to digits; for example, "113 年 05 月" gives "11305", and null
     * gives "".
     */
    public static String getPureCurrentMonth(String s) {

        if (s == null) {
            return "";
        }

        return s.replace(" 年 ", "").replace(" 月", "");
    }

    /**
     * Turns a Gregorian yyyyMM string into the label of the two-month period that contains it; for
     * example, "202405" becomes year 2024 − 1911 = 113 and month "05", giving "113 年 05 - 06 月".
     * Null or inputs shorter than six characters are returned unchanged.
     */
    public static String getCurrentPeriod(String s) {

        if (s == null || s.length() < 6) {

            return s;
        } else {

            String y = s.substring(0, 4);
            String mm = s.substring(4, 6);
            String ret = "";
            String mmStr = "";

            // The first four characters must parse as an int, otherwise a NumberFormatException
            // escapes.
            y = String.valueOf(Integer.valueOf(y) - 1911);

            switch (mm) {
                case "01":
                case "02":
                    mmStr = "01 - 02";
                    break;

                case "03":
                case "04":
                    return (y + " 年 03 - 04 月");

                case "05":
                case "06":
                    return (y + " 年 05 - 06 月");

                case "07":
                case "08":
                    return (y + " 年 07 - 08 月");

                case "09":
                case "10":
                    return (y + " 年 09 - 10 月");

                case "11":
                case "12":
                    return (y + " 年 11 - 12 月");

                // A month outside "01"–"12" yields an empty string.
                default:
                    return "";
            }
            ret = y + " 年 " + mmStr + " 月";

            return ret;
        }
    }

    /**
     * Returns a period label, either the one holding today or the given label stepped by the
     * PeriodType code: GET_FORWARD_PERIOD moves to the earlier two-month period and
     * GET_BACKWARD_PERIOD to the later one. For example, "113 年 01 - 02 月" goes forward to "112 年
     * 11 - 12 月".
     */
    public static String getChoosePeriod(String currentPeriod, int whichForwardOrBackward) {

        // With no current period, the step argument is ignored and the period holding the device's
        // current date is returned.
        if (currentPeriod == null || currentPeriod.equals("")) {

            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat month_date = new SimpleDateFormat("MM");
            SimpleDateFormat year_date = new SimpleDateFormat("yyyy");
            String year = year_date.format(date);
            String month = month_date.format(date);
            // Converts the Gregorian year to an ROC year by subtracting 1911, so 2024 becomes
            // "113".
            year = String.valueOf(Integer.valueOf(year) - 1911);
            switch (month) {
                case "01":
                case "02":
                    return (year + " 年 01 - 02 月");

                case "03":
                case "04":
                    return (year + " 年 03 - 04 月");

                case "05":
                case "06":
                    return (year + " 年 05 - 06 月");

                case "07":
                case "08":
                    return (year + " 年 07 - 08 月");

                case "09":
                case "10":
                    return (year + " 年 09 - 10 月");

                case "11":
                case "12":
                    return (year + " 年 11 - 12 月");
            }
        } else {

            // After stripping, the label is cut by position: three characters of year, then the
            // period's two-digit first month. A year that is not three digits shifts every later
            // field.
            currentPeriod = getPureCurrentPeriod(currentPeriod);
            String year = currentPeriod.substring(0, 3);
            String month = currentPeriod.substring(3, 5);

            // DO_NOTHING rebuilds the label from the first month, putting a stripped label back
            // into its standard spacing.
            if (whichForwardOrBackward == PeriodType.DO_NOTHING.getValue()) {

                switch (month) {
                    case "01":
                    case "02":
                        return (year + " 年 01 - 02 月");

                    case "03":
                    case "04":
                        return (year + " 年 03 - 04 月");

                    case "05":
                    case "06":
                        return (year + " 年 05 - 06 月");

                    case "07":
                    case "08":
                        return (year + " 年 07 - 08 月");

                    case "09":
                    case "10":
                        return (year + " 年 09 - 10 月");

                    case "11":
                    case "12":
                        return (year + " 年 11 - 12 月");
                }
            } else if (whichForwardOrBackward == PeriodType.GET_FORWARD_PERIOD.getValue()) {

                // The stepping switches match only odd first months, which is how every label
                // built here starts.
                switch (month) {
                    case "01":
                        // Stepping back from January–February crosses into the previous ROC year.
                        return (String.valueOf(Integer.valueOf(year) - 1) + " 年 11 - 12 月");

                    case "03":
                        return (year + " 年 01 - 02 月");

                    case "05":
                        return (year + " 年 03 - 04 月");

                    case "07":
                        return (year + " 年 05 - 06 月");

                    case "09":
                        return (year + " 年 07 - 08 月");

                    case "11":
                        return (year + " 年 09 - 10 月");
                }
            } else if (whichForwardOrBackward == PeriodType.GET_BACKWARD_PERIOD.getValue()) {

                switch (month) {
                    case "01":
                        return (year + " 年 03 - 04 月");

                    case "03":
                        return (year + " 年 05 - 06 月");

                    case "05":
                        return (year + " 年 07 - 08 月");

                    case "07":
                        return (year + " 年 09 - 10 月");

                    case "09":
                        return (year + " 年 11 - 12 月");

                    case "11":
                        // Stepping ahead from November–December moves into the next ROC year.
                        return (String.valueOf(Integer.valueOf(year) + 1) + " 年 01 - 02 月");
                }
            }
        }

        // Reached when no case matched; the stripped digits, such as "1130506", are returned
        // rather than a label.
        return currentPeriod;
    }

    /**
     * Works like getChoosePeriod but steps one month at a time; for example, "113 年 01 月" goes
     * forward to "112 年 12 月" and back to "113 年 02 月".
     */
    public static String getChooseMonth(String currentMonth, int whichForwardOrBackward) {

        if (currentMonth == null || currentMonth.equals("")) {

            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat month_date = new SimpleDateFormat("MM");
            SimpleDateFormat year_date = new SimpleDateFormat("yyyy");
            String year = year_date.format(date);
            String month = month_date.format(date);
            year = String.valueOf(Integer.valueOf(year) - 1911);
            switch (month) {
                case "01":
                    return (year + " 年 01 月");

                case "02":
                    return (year + " 年 02 月");

                case "03":
                    return (year + " 年 03 月");

                case "04":
                    return (year + " 年 04 月");

                case "05":
                    return (year + " 年 05 月");

                case "06":
                    return (year + " 年 06 月");

                case "07":
                    return (year + " 年 07 月");

                case "08":
                    return (year + " 年 08 月");

                case "09":
                    return (year + " 年 09 月");

                case "10":
                    return (year + " 年 10 月");

                case "11":
                    return (year + " 年 11 月");

                case "12":
                    return (year + " 年 12 月");
            }
        } else {

            // The stripped form is three year digits followed by two month digits; for example,
            // "113 年 05 月" becomes "11305".
            currentMonth = getPureCurrentMonth(currentMonth);
            String year = currentMonth.substring(0, 3);
            String month = currentMonth.substring(3, 5);

            if (whichForwardOrBackward == PeriodType.DO_NOTHING.getValue()) {

                // DO_NOTHING rebuilds the label with standard spacing and does not check that the
                // month is valid.
                return (year + " 年 " + month + " 月");
            } else if (whichForwardOrBackward == PeriodType.GET_FORWARD_PERIOD.getValue()) {

                switch (month) {
                    case "01":
                        return (String.valueOf(Integer.valueOf(year) - 1) + " 年 12 月");

                    case "02":
                        return (year + " 年 01 月");

                    case "03":
                        return (year + " 年 02 月");

                    case "04":
                        return (year + " 年 03 月");

                    case "05":
                        return (year + " 年 04 月");

                    case "06":
                        return (year + " 年 05 月");

                    case "07":
                        return (year + " 年 06 月");

                    case "08":
                        return (year + " 年 07 月");

                    case "09":
                        return (year + " 年 08 月");

                    case "10":
                        return (year + " 年 09 月");

                    case "11":
                        return (year + " 年 10 月");

                    case "12":
                        return (year + " 年 11 月");
                }
            } else if (whichForwardOrBackward == PeriodType.GET_BACKWARD_PERIOD.getValue()) {

                switch (month) {
                    case "01":
                        return (year + " 年 02 月");

                    case "02":
                        return (year + " 年 03 月");

                    case "03":
                        return (year + " 年 04 月");

                    case "04":
                        return (year + " 年 05 月");

                    case "05":
                        return (year + " 年 06 月");

                    case "06":
                        return (year + " 年 07 月");

                    case "07":
                        return (year + " 年 08 月");

                    case "08":
                        return (year + " 年 09 月");

                    case "09":
                        return (year + " 年 10 月");

                    case "10":
                        return (year + " 年 11 月");

                    case "11":
                        return (year + " 年 12 月");

                    case "12":
                        return (String.valueOf(Integer.valueOf(year) + 1) + " 年 01 月");
                }
            }
        }

        // Reached when no case matched; the stripped digits are returned, not a label.
        return currentMonth;
    }

    /**
     * Formats yyyyMMdd as year/month/day without leading zeros on the month and day; for example,
     * "20240305" gives "2024/3/5". Null or short input gives "//".
     */
    public static String getDateFormat(String s) {

        String year = "";
        String month = "";
        String day = "";

        if (s != null && s.length() >= 8) {

            year = s.substring(0, 4);
            // Only a single leading zero is dropped, so "10" and "12" keep both digits.
            month = (s.substring(4, 5).equals("0")) ? s.substring(5, 6) : s.substring(4, 6);
            day = (s.substring(6, 7).equals("0")) ? s.substring(7, 8) : s.substring(6, 8);
        }

        return (year + "/" + month + "/" + day);
    }

    /**
     * Keeps the zero padding, so "20240305" gives "03/05"; null or short input gives "/".
     */
    public static String getDateFormatOnlyMMDD(String s) {

        String month = "";
        String day = "";

        if (s != null && s.length() >= 8) {

            month = s.substring(4, 6);
            day = s.substring(6, 8);
        }

        return (month + "/" + day);
    }

    /**
     * Formats HHmmss as HH:mm:ss, so "093015" gives "09:30:15"; null or short input gives "::".
     */
    public static String getTimeFormat(String s) {

        String hour = "";
        String min = "";
        String sec = "";

        if (s != null && s.length() >= 6) {

            hour = s.substring(0, 2);
            min = s.substring(2, 4);
            sec = s.substring(4, 6);
        }

        return (hour + ":" + min + ":" + sec);
    }

    /**
     * Builds year, month and day with the localized year, month and day suffixes, without leading
     * zeros; for short input only the three suffixes remain.
     */
    public static String getPureDateString(Context context, String s) {

        String year = "";
        String month = "";
        String day = "";
        String resultStr = "";

        if (s != null && s.length() >= 8) {

            year = s.substring(0, 4);
            month = s.substring(4, 5);
            if (month.equals("0")) {
                month = s.substring(5, 6);
            } else {
                month = s.substring(4, 6);
            }
            day = s.substring(6, 7);
            if (day.equals("0")) {
                day = s.substring(7, 8);
            } else {
                day = s.substring(6, 8);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(year);
        sb.append(context.getResources().getString(R.string.text_year));
        sb.append(month);
        sb.append(context.getResources().getString(R.string.text_month));
        sb.append(day);
        sb.append(context.getResources().getString(R.string.text_day));

        resultStr = sb.toString();

        return resultStr;
    }

    /**
     * Same as getPureDateString, but the result starts with the deadline label resource.
     */
    public static String getCompleteDate(Context context, String dateString) {

        String year = "";
        String month = "";
        String day = "";
        String resultStr = "";

        if (dateString != null && dateString.length() >= 8) {

            year = dateString.substring(0, 4);
            month = dateString.substring(4, 5);
            if (month.equals("0")) {
                month = dateString.substring(5, 6);
            } else {
                month = dateString.substring(4, 6);
            }
            day = dateString.substring(6, 7);
            if (day.equals("0")) {
                day = dateString.substring(7, 8);
            } else {
                day = dateString.substring(6, 8);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(context.getResources().getString(R.string.discount_coupon_dateDeadLine));  // 有效期限
        sb.append(year);
        sb.append(context.getResources().getString(R.string.text_year)); // 年
        sb.append(month);
        sb.append(context.getResources().getString(R.string.text_month)); // 月
        sb.append(day);
        sb.append(context.getResources().getString(R.string.text_day)); // 日

        resultStr = sb.toString();

        return resultStr;
    }

    /**
     * Joins yyyyMMdd and HHmmss into "yyyy/MM/dd  HH:mm:ss", with two spaces in between. If either
     * part is too short, its fields stay zero, for example "0000/00/00". Both arguments must be
     * non-null because length() is called on them directly.
     */
    public static String getDateTime(String lastUpdateDate, String lastUpdateTime) {

        String year = "0000";
        String month = "00";
        String day = "00";
        String hour = "00";
        String min = "00";
        String sec = "00";

        if (lastUpdateDate.length() >= 8) {
            year = lastUpdateDate.substring(0, 4);
            month = lastUpdateDate.substring(4, 6);
            day = lastUpdateDate.substring(6, 8);
        }

        if (lastUpdateTime.length() >= 6) {
            hour = lastUpdateTime.substring(0, 2);
            min = lastUpdateTime.substring(2, 4);
            sec = lastUpdateTime.substring(4, 6);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(year);
        sb.append("/");
        sb.append(month);
        sb.append("/");
        sb.append(day);
        sb.append("  ");
        sb.append(hour);
        sb.append(":");
        sb.append(min);
        sb.append(":");
        sb.append(sec);

        return sb.toString();
    }

    public static String getDayOfWeek(String date) {

        String dayOfWeek = "";

        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
        Calendar c = Calendar.getInstance();
        try {
            // If parsing fails, the exception is printed and c keeps the current time, so the
            // result is today's weekday.
            c.setTime(format1.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps Calendar's weekday constant to its Chinese short name; any other value leaves the
        // result empty.
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayOfWeek = "週一";
                break;

            case Calendar.TUESDAY:
                dayOfWeek = "週二";
                break;

            case Calendar.WEDNESDAY:
                dayOfWeek = "週三";
                break;

            case Calendar.THURSDAY:
                dayOfWeek = "週四";
                break;

            case Calendar.FRIDAY:
                dayOfWeek = "週五";
                break;

            case Calendar.SATURDAY:
                dayOfWeek = "週六";
                break;

            case Calendar.SUNDAY:
                dayOfWeek = "週日";
                break;
        }

        return dayOfWeek;
    }

    /**
     * Formats a point count with thousands separators followed by a space and the localized point
     * unit, so "12345" gives "12,345 " plus the unit. When StringCheck.checkIntegerOrNot fails,
     * "0" is shown instead.
     */
    public static String getFormatPoint(Context context, String point) {

        String resultStr = "";
        String unit = context.getResources().getString(R.string.text_point);
        if (StringCheck.checkIntegerOrNot(point)) {
            resultStr = getThousandCount(point);
            resultStr = resultStr + " " + unit;
        } else {
            resultStr = "0" + " " + unit;
        }

        return resultStr;
    }

    /**
     * Parses input as an int and formats it with US grouping, so "1234567" gives "1,234,567";
     * non-integer input throws NumberFormatException.
     */
    public static String getThousandCount(String input) {

        int tempT = 0;
        tempT = Integer.valueOf(input).intValue();
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        String resultString = nf.format(tempT);

        return resultString;
    }

    /**
     * Parses each purchase record into a map with item_name and a comma-formatted item_amount,
     * keeping a running sum of the amounts. It then appends one final row labelled with the
     * total-amount resource, so an empty or null list still returns a single row with amount "0".
     */
    public static List<Map<String, String>> getBuyInfoContentList(Context context, ArrayList<String> buyInfoContentArrayList) {

        List<Map<String, String>> myList = new ArrayList<>();
        int totalIntAll = 0;

        if (buyInfoContentArrayList != null && buyInfoContentArrayList.size() > 0) {

            for (int index = 0; index < buyInfoContentArrayList.size(); index++) {
                // 消費內容
                String databaseString = "";
                databaseString = buyInfoContentArrayList.get(index);

                List<Character> myArray = null;
                // 品項名稱(str[66～(66～後面-1)])
                // 消費金額(str[30～40])
                // 單價(str[20～30])
                // 數量(str[40～45])
                String item_name = "";
                String item_buy_amount = "";
                String item_price = "";
                String item_num = "";

                myArray = toCharacterArray(databaseString);
                // The column offsets count widened characters from toCharacterArray: the name runs
                // from slot 66 up to, but not including, the last slot, and the amount is the ten
                // slots from 30.
                item_name = subStringParser(myArray, 66, myArray.size() - 67);
                item_buy_amount = subStringParser(myArray, 30, 10);
                item_price = subStringParser(myArray, 20, 10);
                item_num = subStringParser(myArray, 40, 5);

                // With spaces removed, the amount field must parse as an int, for example
                // "0000001500" gives 1500; otherwise NumberFormatException ends the whole parse.
                int a = Integer.valueOf(item_buy_amount);
                totalIntAll = totalIntAll + a;

                String amount = getThousandCount(String.valueOf(a));

                Map<String, String> infoMap = new HashMap<>();
                infoMap.put("item_name", item_name);
                infoMap.put("item_amount", amount);

                myList.add(infoMap);
            }
        }

        String amount = getThousandCount(String.valueOf(totalIntAll));

        String totalAmount = context.getResources().getString(R.string.receipt_detail_item_buy_info_total_amount);
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("item_name", totalAmount);
        infoMap.put("item_amount", amount);

        myList.add(infoMap);

        return myList;
    }

    /**
     * Parses consumption-type records into maps holding item_name, taken from slot 20 to the end,
     * and item_amount, taken from the ten slots starting at 10. Unlike getBuyInfoContentList, no
     * total row is added.
     */
    public static List<Map<String, String>> getConsumeTypeContentList(Context context, ArrayList<String> buyInfoContentArrayList, String totalAmount) {
        if (totalAmount != null && !totalAmount.equals("")) {
        }

        List<Map<String, String>> myList = new ArrayList<>();
        if (buyInfoContentArrayList != null && buyInfoContentArrayList.size() > 0) {

            for (int index = 0; index < buyInfoContentArrayList.size(); index++) {
                // 消費內容
                String databaseString = "";
                databaseString = buyInfoContentArrayList.get(index);

                List<Character> myArray = null;
                // 消費類別(str[20~end])
                // 消費金額(str[10~20])
                String item_type = "";
                String item_amount = "0";

                myArray = toCharacterArray(databaseString);
                item_type = subStringParser(myArray, 20, myArray.size() - 20);
                item_amount = subStringParser(myArray, 10, 10);

                // An amount that fails StringCheck.checkIntegerOrNot shows as "0" instead of
                // throwing.
                if (!StringCheck.checkIntegerOrNot(item_amount)) {
                    item_amount = "0";
                } else {

                    item_amount = getThousandCount(item_amount);
                }

                Map<String, String> infoMap = new HashMap<>();
                infoMap.put("item_name", item_type);
                infoMap.put("item_amount", item_amount);

                myList.add(infoMap);
            }
        }

        return myList;
    }

    /**
     * Reads the gained, used and balance point fields from one record, ten slots each starting at
     * 20, 30 and 40, into the keys gain_point, discount_point and total_point. Leading zeros are
     * kept.
     */
    public static Map<String, String> getPointInfoMap(String pointInfoString) {

        // 贈點(str[20~30])
        // 扣點(str[30~40])
        // 結餘(str[40~50])
        Map<String, String> infoMap = new HashMap<>();

        String give_point = "";
        String used_point = "";
        String total_point = "";

        List<Character> myArray = null;
        myArray = toCharacterArray(pointInfoString);

        // Records of 40 slots or fewer give all zeros; a record of 41 to 49 slots returns only the
        // part of the balance field that exists.
        if (myArray != null && myArray.size() > 40) {

            give_point = subStringParser(myArray, 20, 10);
            used_point = subStringParser(myArray, 30, 10);
            total_point = subStringParser(myArray, 40, 10);

        } else {
            give_point = "0";
            used_point = "0";
            total_point = "0";
        }

        infoMap.put("gain_point", give_point);
        infoMap.put("discount_point", used_point);
        infoMap.put("total_point", total_point);

        return infoMap;
    }

    /**
     * Adds the three point fields across all records, stripping leading zeros from each and
     * summing as ints, and returns the sums as strings under the same keys as getPointInfoMap. An
     * empty list gives three "0" values.
     */
    public static Map<String, String> getPointInfoMapArrayList(ArrayList<String> pointInfoStringArray) {

        // 贈點(str[20~30])
        // 扣點(str[30~40])
        // 結餘(str[40~50])
        Map<String, String> infoMap = new HashMap<>();

        String give_point = "";
        String used_point = "";
        String total_point = "";
        int tGive_point = 0;
        int tUsed_point = 0;
        int tTotal_point = 0;

        for (int i = 0; i < pointInfoStringArray.size(); i++) {

            String pointInfoString = pointInfoStringArray.get(i);
            List<Character> myArray = null;
            myArray = toCharacterArray(pointInfoString);

            if (myArray != null && myArray.size() > 40) {

                give_point = subStringParser(myArray, 20, 10);
                used_point = subStringParser(myArray, 30, 10);
                total_point = subStringParser(myArray, 40, 10);

            } else {
                give_point = "0";
                used_point = "0";
                total_point = "0";
            }

            give_point = removeLeadingZero(give_point);
            used_point = removeLeadingZero(used_point);
            total_point = removeLeadingZero(total_point);

            // Each field must parse as an int after stripping, otherwise NumberFormatException is
            // thrown.
            tGive_point += Integer.valueOf(give_point);
            tUsed_point += Integer.valueOf(used_point);
            tTotal_point += Integer.valueOf(total_point);
        }

        infoMap.put("gain_point", String.valueOf(tGive_point));
        infoMap.put("discount_point", String.valueOf(tUsed_point));
        infoMap.put("total_point", String.valueOf(tTotal_point));

        return infoMap;
    }

    /**
     * Splits a string after its first three characters: with isTitle it returns that
     * three-character prefix, otherwise the rest. For example, "001Hello" gives "001" or "Hello".
     * Strings of three characters or fewer come back whole in both modes.
     */
    public static String getSubstringEDMPageString(String title, boolean isTitle) {

        String returnTitleString = "";
        String returnContentString = title;

        int pageCode = 3;
        if (title.length() > pageCode) {

            returnTitleString = title.substring(0, pageCode);
            returnContentString = title.substring(pageCode, title.length());

            if (isTitle) {
                return returnTitleString;
            }
        }

        return returnContentString;
    }

    /**
     * Collects the characters in slots from to from + length − 1 and skips ASCII and full-width
     * spaces, so the padding in fixed-width fields and the fillers added by toCharacterArray
     * disappear. A zero or negative length gives "".
     */
    private static String subStringParser(List<Character> myArray, int from, int length) {

        String resultString = "";
        int boundary = length;

        try {
            for (int i = from; i < from + boundary; i++) {

                String myChar = String.valueOf(myArray.get(i));
                String tempStr = "" + myChar;
                if (!tempStr.equals(" ") && !tempStr.equals("　")) {

                    // 全型有空白　（空白大小防呆，排除全形空白影響後面幾行空白排序）
                    resultString = resultString + tempStr;
                }
            }
        } catch (IndexOutOfBoundsException ioobe) {
            // Running past the end of the list stops the loop, and the characters collected so far
            // are returned.
            ioobe.printStackTrace();
        }

        return resultString;
    }

    /**
     * Returns true if the string contains a backslash, which is checked apart from the regex, or
     * any character in the bracket class, or a tab.
     */
    public static boolean isSpecialCharForRestaurant(String string) {

        if (string.contains("\\")) {
            return true;
        }
        Pattern p;
        Matcher m;
        String sp = "[`%^&‘\\[\\]<>￥…]|\t";
        p = Pattern.compile(sp);
        m = p.matcher(string);

        return m.find();
    }

    /**
     * A wider check than isSpecialCharForRestaurant: ASCII space and punctuation, many full-width
     * punctuation marks, newline, carriage return and tab all count.
     */
    public static boolean isSpecialChar(String string) {

        if (string.contains("\\")) {
            return true;
        }
        Pattern p;
        Matcher m;
        String sp = "[ _`~!@#$%^&*()+=|{}‘:;‘,\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
        p = Pattern.compile(sp);
        m = p.matcher(string);

        return m.find();
    }

    public static String removeLeadingZero(String string) {
        // The lookahead keeps the last character, so an all-zero string keeps one zero: "0050"
        // gives "50" and "000" gives "0".
        string = string.replaceFirst("^0+(?!$)", "");

        return string;
    }

    public static String getT556808(String string) {

        if (string.contains("<T556808>") && string.contains("</T556808>")) {
            // Returns the text between the first opening tag and the next closing tag; for
            // example, "<T556808>abc</T556808>" gives "abc".
            return string.split("<T556808>")[1].split("</T556808>")[0];
        } else {
            return "";
        }
    }

    /**
     * Same extraction as getT556808, for the T556807 element.
     */
    public static String getT556807(String string) {

        if (string.contains("<T556807>") && string.contains("</T556807>")) {
            return string.split("<T556807>")[1].split("</T556807>")[0];
        } else {
            return "";
        }
    }

    /**
     * Reorders yyyyMMdd to "MM / dd / yyyy" with spaced slashes; null or short input gives "".
     */
    public static String rebuildTheBirthdayString(String s) {

        String year = "";
        String month = "";
        String day = "";
        String resultStr = "";

        if (s != null && s.length() >= 8) {

            year = s.substring(0, 4);
            month = s.substring(4, 6);
            day = s.substring(6, 8);
            resultStr = month + " / " + day + " / " + year;
        }

        return resultStr;
    }

    /**
     * Null or input shorter than eight characters gives "".
     */
    public static String rebuildTheRestaurantDateString(String s) {
        // 20180427 to 2018/04/27

        String year = "";
        String month = "";
        String day = "";
        String resultStr = "";

        if (s != null && s.length() >= 8) {

            year = s.substring(0, 4);
            month = s.substring(4, 6);
            day = s.substring(6, 8);
            resultStr = year + "/" + month + "/" + day;
        }

        return resultStr;
    }

    /**
     * Formats yyyyMMdd as yyyy/MM/dd followed by one of two resource strings: the deadline text
     * when isExpand is true, the point-info text when it is false.
     */
    public static String rebuildDateString(Context context, String s, Boolean isExpand) {
        // 20180427 to 2018/04/27 + suffix text

        String year = "";
        String month = "";
        String day = "";
        String resultStr = "";

        if (s != null && s.length() >= 8) {

            year = s.substring(0, 4);
            month = s.substring(4, 6);
            day = s.substring(6, 8);

            String middle = context.getResources().getString(R.string.text_dead_line);
            String endString = context.getResources().getString(R.string.text_point_info);
            if (isExpand) {
                resultStr = year + "/" + month + "/" + day + " " + middle;
            } else {

                resultStr = year + "/" + month + "/" + day + " " + endString;
            }
        } else {
            // Null or short input is returned unchanged and no resources are read.
            resultStr = s;
        }

        return resultStr;
    }

    /**
     * Converts an ROC yyyMM month to Gregorian yyyyMM; for example, "11305" becomes 113 + 1911 =
     * 2024, giving "202405". Null gives "".
     */
    public static String transferMonthROCToDC(String monthString) {
//        yyyMM to yyyyMM
        String resultStr = "";

        if (monthString == null) {
            return resultStr;
        }

        // Non-null input must have at least five characters and a numeric year, otherwise an
        // exception is thrown.
        String year = monthString.substring(0, 3);
        String month = monthString.substring(3, 5);

        int iyear = Integer.valueOf(year);
        resultStr = Integer.toString(iyear + 1911) + month;

        return resultStr;
    }

    /**
     * Replaces the T554226 element with one built by ConnectData.xmlTag from satisfication,
     * keeping the text before the opening tag and the text after the closing tag.
     */
    public static String setSatisficationDegreeString(String originalString, String satisfication) {
        // 修改
//        <T554226>1</T554226>

        String returnString = "";
        String frontOfString = "";
        String backOfString = "";

        try {
            frontOfString = originalString.split("<T554226>")[0];
            // When no closing tag exists, index [1] throws, the exception is swallowed, and an
            // empty string is returned.
            backOfString = originalString.split("</T554226>")[1];
            returnString = frontOfString + ConnectData.xmlTag("554226", satisfication) + backOfString;
        } catch (IndexOutOfBoundsException er) {

        }

        return returnString;
    }

    /**
     * Widens a string for column parsing: full-width spaces become ASCII spaces, then a U+3000
     * filler is added after each character in the CJK ideograph range, so one ideograph takes two
     * slots like a double-width column. Null gives null.
     */
    private static List<Character> toCharacterArray(String myArray) {
        // 全型轉半型

        if (myArray == null) {
            return null;
        }

        // Real full-width spaces are turned into ASCII spaces first, so the only U+3000 characters
        // left in the list are the added fillers.
        myArray = myArray.replace("　", " ");
        int len = myArray.length();
        Character[] resultArr = new Character[len];
        List<Character> tempArr = new ArrayList<>();

        for (int i = 0; i < resultArr.length; i++) {

            char myChar = myArray.charAt(i);
            resultArr[i] = myChar;
            tempArr.add(resultArr[i]);

            // Both bounds are strict, so the exact code points 0x4e00 and 0x9fff get no filler.
            if (myChar > 0x4e00 && myChar < 0x9fff) {

                // 補全形空白
                tempArr.add('\u3000');
            }
        }

        return tempArr;
    }

}
