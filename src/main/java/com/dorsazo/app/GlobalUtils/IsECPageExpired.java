/*
 * Reports a URL as expired when it contains any of six fixed markers, and as not expired
 * otherwise.
 */
package com.dorsazo.app.GlobalUtils;

public class IsECPageExpired {
    public static boolean IsECPageExpired(String url){
        // Starting at true means a null URL, whose contains call throws and is caught, also counts
        // as expired.
        boolean expired = true;
        try {
            if (url.contains("PIC001")
                    || url.contains("PIC002")
                    || url.contains("PIC003")
                    || url.contains("PIC004")
                    || url.contains("IDX10729")
                    || url.contains("IDX10223")) {
                expired = true;
            } else {
                expired = false;
            }
        } catch (Exception e){

        }
        return expired;
    }
}
