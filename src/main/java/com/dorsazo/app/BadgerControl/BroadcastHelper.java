/*
 * Reports whether any broadcast receiver on the device matches an intent, so callers can test
 * before sending it.
 */
package com.dorsazo.app.BadgerControl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BroadcastHelper {

    public static boolean canResolveBroadcast(Context context, Intent intent) {
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // A null or empty query result gives false.
        return receivers != null && receivers.size() > 0;
    }
}
