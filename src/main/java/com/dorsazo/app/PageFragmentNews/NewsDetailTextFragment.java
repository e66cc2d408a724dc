/*
 * Shows the title and body of one news item passed in through the fragment's arguments under
 * "NewsItemBundle". onViewCreated checks the network and then either starts a worker thread or
 * shows a non-cancelable dialog that pops GlobalData.fm's back stack. The worker only checks
 * isFragmentNotStop and the activity, then posts to the UI thread, which reads the NewsItem and
 * fills the two TextViews. onResume and onStop toggle both that flag and
 * ViewControl.isInNewsDetail, so the shared flag is true only between resume and stop.
 */
package com.dorsazo.app.PageFragmentNews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

public class NewsDetailTextFragment extends BaseFragment{
    private Context mContext = null;
    private Activity mActivity = null;

    private TextView tv_title;
    private TextView tv_msg;

    /**
     * Set true in onResume and false in onStop. The thread reads it once when it starts, so a stop
     * that happens after that check does not cancel the update already posted.
     */
    private boolean isFragmentNotStop = true;   //Thread停止的依據

    public NewsDetailTextFragment() {

    }

    /***************************************************************
     * Thread - 讀取News內容
     ***************************************************************/
    private void loadingNewsDetail() {
        final Thread loadingNewsDetailThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //Fragment through onStop()時停Thread
                if (isFragmentNotStop) {
                    try {
                        // mActivity is cleared in onDestroy; returning here skips the update when
                        // the fragment is gone before the thread runs.
                        if (mActivity == null)
                            return;
                        //run in UI Thread
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without arguments there is no item to show, so the text views
                                // keep their layout text.
                                if (getArguments() == null)
                                    return;
                                // The argument is cast to NewsItem; getT556203 supplies the title
                                // and getT556204 the body text.
                                NewsItem newsItem = (NewsItem) getArguments().getSerializable("NewsItemBundle");
                                String title = newsItem.getT556203();
                                String msg = newsItem.getT556204();
                                newsItem.getT556208();
                                newsItem.getT5562();

                                //將傳入的Item顯示在page - text
                                if (tv_title == null || tv_msg == null)
                                    return;

                                // The views are nulled in onDestroy, so the check just above stops
                                // writes to a destroyed view.
                                tv_title.setText(title);
                                tv_msg.setText(msg);
                            }
                        });
                    } catch (Exception e) {
                        // An exception while posting is only printed, and the page then stays
                        // without content.
                        e.printStackTrace();
                    }
                }
            }
        });
        loadingNewsDetailThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the two views found here stay in fields until onDestroy clears
        // them.
        View root = inflater.inflate(R.layout.fragment_news_detail_text, null);
        tv_title = root.findViewById(R.id.tv_news_detail_title);
        tv_msg = root.findViewById(R.id.tv_news_detail_msg);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tv_msg = null;
        tv_title = null;
        mActivity = null;
        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // Marks the app as being in a news detail page and re-arms the loading flag each time the
        // page returns to the foreground.
        ViewControl.isInNewsDetail = true;
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the page clears both flags, so a thread that has not yet checked
        // isFragmentNotStop does nothing.
        ViewControl.isInNewsDetail = false;
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //init object and variable
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        if (CheckUtils.checkInternetConnection(mContext)) {
            //Thread - 讀取News內容
            loadingNewsDetail();
        } else {
            /**沒有網路 - Dialog**/
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //回上一頁
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
