/*
 * Adds the stored member card number and the current date and time, formatted by StringParser, to
 * the given Bundle under two Chinese-labelled keys, and returns that same Bundle. Any exception is
 * caught and the bundle is returned with whatever was added before the failure; a null bundle
 * comes back as null.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.os.Bundle;

import com.dorsazo.app.ConnectUtils.ConnectData;

public class GAUtils {
    public static Bundle GetGlobleGAData(Context context, Bundle bundleParam) {
        try {

            String mCardNumber = SharePreferencesUtility.getMemberCardNumber(
                    context, SharedFunctions.mMemberCardNumber);
            String mDate = "";
            String mTime = "";
            mDate = StringParser.getDateFormat(ConnectData
                    .getCurrentDateString());
            mTime = StringParser.getTimeFormat(ConnectData
                    .getCurrentTimeString());

            bundleParam.putString("卡號", mCardNumber);
            // The formatted date and time are joined by a single space.
            bundleParam.putString("時間", mDate + " " + mTime);

            return bundleParam;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundleParam;
    }
}
