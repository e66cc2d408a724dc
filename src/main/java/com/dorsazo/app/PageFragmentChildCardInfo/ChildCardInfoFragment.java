/*
 * Shows the member's child cards, or a web page when there are none. onViewCreated starts a card
 * inquiry with the stored card number and password. A worker thread then blocks on its result and
 * hands the list to the main thread. There the code either shows the count and fills the list, or
 * sets up the WebView and loads AppData.app60, fetching app data first when that address is empty.
 * The context and activity fields are filled on view creation and resume and cleared in onDestroy,
 * and posted work that finds mContext null returns without touching the views. An offline device
 * or a failed card inquiry wait shows a dialog that leaves the page.
 */
package com.dorsazo.app.PageFragmentChildCardInfo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.ChildCardInfoListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.CardDataInquiryAsync;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class ChildCardInfoFragment extends BaseFragment
{
    /**
     * Filled from getActivity and getContext only while null, and set back to null in onDestroy;
     * the posted callbacks below treat a null mContext as the sign that the fragment is gone.
     */
    private Activity mActivity;
    private Context mContext;

    private WebView webView;

    private LinearLayout ll_child_card;
    private ListView lv_child;
    private TextView tv_card_num;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_child_card_info, null);

        webView = (WebView) view.findViewById(R.id.wv_child_card_info);

        ll_child_card = view.findViewById(R.id.ll_child_card);
        lv_child = view.findViewById(R.id.lv_child);
        tv_card_num = view.findViewById(R.id.tv_card_num);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // clear the reference
        mContext = null;
        mActivity = null;

        lv_child = null;
        ll_child_card = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if ((mContext == null) && (getContext() != null))
            mContext = getContext();
        if ((mActivity == null) && (getActivity() != null))
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        if ((mContext == null) && (getContext() != null))
            mContext = getContext();
        if ((mActivity == null) && (getActivity() != null))
            mActivity = getActivity();

        // mContext is dereferenced right away, so it must have been set from getContext just
        // above, which holds only while the fragment is attached.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_child_card_info));

        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

        final CardDataInquiryAsync cardInquiry = new CardDataInquiryAsync(mContext, memberCardNumber, memberLoginPw, false);
        cardInquiry.execute();
        // Copied into a final local so the worker thread can still post to the main thread after
        // onDestroy nulls mActivity; the posted code then stops at its mContext check.
        final Activity activity = mActivity;
        new Thread(new Runnable() {
            @Override
            public void run() {
        try {

            // get() blocks this worker thread until the inquiry finishes. The size of the list it
            // returns decides which of the two views is shown, on the main thread.
            final ArrayList cards  = (ArrayList) cardInquiry.get();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
            // mContext is null once onDestroy has run, and the views were cleared then too, so the
            // result is dropped.
            if (mContext == null)
                return;

            if(cards.size() > 0)
            {
                webView.setVisibility(View.GONE);

                ll_child_card.setVisibility(View.VISIBLE);
                // The label shows the number of cards returned; for example, three cards show "3".
                tv_card_num.setText(String.valueOf(cards.size()));

                // This code already runs on the main thread, so this post only queues the adapter
                // assignment for a later pass, and lv_child is checked again in case onDestroy
                // cleared it in between.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (null == lv_child)
                            return;

                        lv_child.setAdapter(new ChildCardInfoListAdapter(mContext, cards));
                    }
                });
            }
            else
            {
                // An empty list shows the WebView instead, and its settings are applied here
                // because it is used only in this case.
                webView.setVisibility(View.VISIBLE);
                ll_child_card.setVisibility(View.GONE);

                // 允許WebView可以執行JS和開啟視窗
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
                webView.getSettings().setDomStorageEnabled(true);

                if (CheckUtils.checkInternetConnection(mContext))
                {
                    // A non-empty app60 is loaded at once; otherwise the app data is fetched and,
                    // like the card list, waited for on a separate thread.
                    if ((AppData.app60 != null) && !AppData.app60.equals(""))
                    {
                        webView.loadUrl(AppData.app60);
                    }
                    else
                    {
                        final GetAppDataAsync appDataInquiry = new GetAppDataAsync(mContext, false);
                        appDataInquiry.execute();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                        try {

                            final String dataResponse =  (String) appDataInquiry.get();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                            // The page loads only when the fetch reports "00", reading app60 after
                            // the fetch, and the load is skipped if onDestroy has already cleared
                            // webView.
                            if((dataResponse != null) && dataResponse.equals("00") && (webView != null))
                            {
                                webView.loadUrl(AppData.app60);
                            }
                                }
                            });

                        } catch (InterruptedException | ExecutionException e) {
                            // A failed wait here is only printed, so the WebView stays blank and
                            // no dialog is shown.
                            e.printStackTrace();
                        }
                            }
                        }).start();
                    }
                }
                else
                {
                    showInquiryFailedDialog();
                }
            }
                }
            });

        } catch (ExecutionException | InterruptedException e) {
            // Failures while waiting are printed and the user is told through a dialog that leaves
            // this page.
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null)
                        showInquiryFailedDialog();
                }
            });
        }
            }
        }).start();
    }

    /**
     * The dialog can't be cancelled, so the user can only leave through the button, which pops the
     * shared fragment manager's back stack and so leaves this page.
     */
    private void showInquiryFailedDialog()
    {
        (new AlertDialog.Builder(mContext)).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                GlobalData.fm.popBackStack();
            }
        }).setCancelable(false).show();
    }
}
