package com.dorsazo.app.PageFragmentPrecautionWebview;

import com.dorsazo.app.PageFragmentHomeFloorList.HomeFloorListWebViewFragment;

/**
 * Shows the web page of a scanned QR code link, given in the "QRUrl" argument, as the brand list
 * shows its links.
 */
public class PrecautionWebviewFragment extends HomeFloorListWebViewFragment {

	@Override
	protected String urlArgument() {
		return "QRUrl";
	}
}
