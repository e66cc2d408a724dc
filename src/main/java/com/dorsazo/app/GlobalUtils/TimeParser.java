/*
 * Static helpers for an inclusive range test and converting milliseconds to whole minutes.
 */
package com.dorsazo.app.GlobalUtils;

public class TimeParser {

    public static boolean isTodayInDuration(int begin, int end, int today){
        return today>=begin&&today<=end;
    }

    public static int millisToMin(int millis){
        return millis/60/1000;
    }
}
