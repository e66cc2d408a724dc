/*
 * Checks through ConnectivityManager whether the device has an active, connected network.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckUtils {

	/** true when the phone has a connected network. */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both give false.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}
