/*
 * Formats calendar dates as strings and turns date parts into epoch milliseconds, using the
 * device's default time zone. Months and days are padded by prefixing "00" and keeping the last
 * two characters, which works only for one- or two-digit values.
 */
package com.dorsazo.app.GlobalUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarData {
    //回傳今日日期字串 (年 + 兩位數月 + 兩位數日)
    public static String getCurrentDate() {

        Calendar calendar_current = Calendar.getInstance();
            String tempMonth ,tempDay;
            String currentDateString = "";
            String currentYear = String.valueOf(calendar_current.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0, hence the + 1. Month 3 becomes "003" and keeps "03",
            // and day 15 becomes "0015" and keeps "15", so a four-digit year yields an
            // eight-character string.
            String currentMonth = "00" + String.valueOf(calendar_current.get(Calendar.MONTH) + 1);
            String currentDay = "00" + String.valueOf(calendar_current.get(Calendar.DAY_OF_MONTH));


            if (currentMonth.length() == 3) { //一位數，取後兩碼
                tempMonth = currentMonth.substring(1);
            } else if (currentMonth.length() == 4) { //兩位數，取後兩碼
                tempMonth = currentMonth.substring(2);
            } else {
                tempMonth = "";
            }

            if (currentDay.length() == 3) { //一位數，取後兩碼
                tempDay = currentDay.substring(1);
            } else if (currentDay.length() == 4) { //兩位數，取後兩碼
                tempDay = currentDay.substring(2);
            } else {
                tempDay = "";
            }

            currentDateString = currentYear + tempMonth + tempDay;

            return currentDateString;

    }






    //回傳 "月 / 日 / 年" 字串，月與日補成兩位數
    public String cutDate(int month, int day, int year) {

        // Unlike the other methods, this one is not static, so it needs a CalendarData instance.
        String par1Month = "00" + String.valueOf(month);
        String par2Day  = "00" + String.valueOf(day);
        String par3Year  = String.valueOf(year);
        String temp1, temp2, temp3;

        // A value with three or more digits, such as 123 as "00123", falls to the else branch and
        // contributes an empty string. A value of -1 becomes "00-1" and is kept as "-1".
        if (par1Month.length() == 3) { //一位數，取後兩碼
            temp1 = par1Month.substring(1);
        } else if (par1Month.length() == 4) { //兩位數，取後兩碼
            temp1 = par1Month.substring(2);
        } else {
            temp1 = "";
        }

        if (par2Day.length() == 3) { //一位數，取後兩碼
            temp2 = par2Day.substring(1);
        } else if (par2Day.length() == 4) { //兩位數，取後兩碼
            temp2 = par2Day.substring(2);
        } else {
            temp2 = "";
        }

        temp3 = par3Year ;

        return temp1 + " / " + temp2 + " / " + temp3;
    }




    public static long formatDateToMillisSec(String min_year, String min_month, String min_day, String min_hour, String min_min, String min_second) {

            String date = "" + min_year + "/" + min_month + "/" + min_day + " " + min_hour + ":" + min_min + ":" + min_second ;
            // SimpleDateFormat parses leniently by default, so out-of-range parts roll over; month
            // "13" lands in January of the next year.
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            try {
                Date date_date = dateFormat.parse(date);
                return date_date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        // A parse failure returns the current time rather than throwing.
        return Calendar.getInstance().getTimeInMillis();
    }







    public static String getRestaurantMinYear() {

        Calendar calendar_temp = Calendar.getInstance();
        int year = calendar_temp.get(Calendar.YEAR);
        return String.valueOf(year);
    }

    public static String getAddMemberMinYear() {

        Calendar calendar_temp = Calendar.getInstance();
        // Subtracts 15 from the current year before turning it into text.
        int year = calendar_temp.get(Calendar.YEAR) - 15;
        return String.valueOf(year);
    }
}
