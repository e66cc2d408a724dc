/*
 * Lists the events the member has already signed up for. onViewCreated shows the list, then checks
 * the network. With a connection it shows a loading dialog and calls initListView. Without one it
 * shows a dialog that cannot be cancelled, whose button pops the back stack. initListView runs a
 * background thread that reads the stored card number and password, runs CheckEventListInfoAsync
 * and waits for its result, and parses the XML reply into eventItemArray through setXMLToItem.
 * Back on the UI thread it either sets an adapter or switches to the empty panel through the
 * handler. The worker checks isFragmentNotStop once at its start and checks the cached context and
 * activity before using them.
 */
package com.dorsazo.app.PageFragmentEvent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.EventAlreadySignUpListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.XMLParser;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringCheck;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.EventItem;
import com.dorsazo.app.PostAsync.CheckEventListInfoAsync;
import com.dorsazo.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EventAlreadySignUpFragment extends BaseFragment
{
    /**
     * Built only while null and never reset, so it is created at most once per fragment instance.
     * It is dismissed in onStop and when a load ends.
     */
    private ProgressDialog progressDialog;

    private Context mContext;

    private Activity mActivity;

    /**
     * Replaced with a new adapter on each load that yields at least one item.
     */
    public EventAlreadySignUpListAdapter listAdapter;

    private ListView listView;
    private LinearLayout ll_none_info;

    /**
     * This is true from onViewCreated or onResume until onStop, or until one load finishes. initListView's worker
     * does nothing while it is false.
     */
    private boolean isFragmentNotStop = true;//隨時判斷 Fragment 是否仍存在

    /**
     * Filled on the worker thread, then read on the UI thread. Each load replaces it with a new
     * list.
     */
    private ArrayList<EventItem> eventItemArray;

    private final static int SHOW_LIST_VIEW = 0;
    private final static int NOTHING_TO_SHOW = 1;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed the fragment. The worker can send it messages from its own thread. Each case
     * switches between the list and the empty panel. The null checks cover messages that arrive
     * after onDestroy has cleared the views, and a visibility is set only when it differs.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SHOW_LIST_VIEW:
                {
                    if (listView != null)
                    {
                        if (listView.getVisibility() != View.VISIBLE)
                        {
                            listView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (ll_none_info != null)
                    {
                        if (ll_none_info.getVisibility() != View.GONE)
                        {
                            ll_none_info.setVisibility(View.GONE);
                        }
                    }
                }
                break;

                case NOTHING_TO_SHOW:
                {
                    if (ll_none_info != null)
                    {
                        if (ll_none_info.getVisibility() != View.VISIBLE)
                        {
                            ll_none_info.setVisibility(View.VISIBLE);
                        }
                    }

                    if (listView != null)
                    {
                        if (listView.getVisibility() != View.GONE)
                        {
                            listView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

                default:
                {
                    // Any message other than the two codes falls through to the default Handler
                    // behaviour.
                    super.handleMessage(msg);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The null root means layout parameters on the layout's root are not applied to any
        // parent.
        View view = inflater.inflate(R.layout.fragment_event_already_signup, null);

        listView = (ListView) view.findViewById(R.id.lv_event_type);
        ll_none_info = (LinearLayout) view.findViewById(R.id.ll_none_info);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(mContext == null)
        {
            mContext = getContext();
        }

        if(mActivity == null)
        {
            mActivity = getActivity();
        }

        // Sets the flag again after an onStop has cleared it.
        isFragmentNotStop = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
        {
            mContext = getContext();
        }

        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event_already_signup));

        // The list starts out visible, so the empty panel appears only once a load finds nothing
        // or fails.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // The cast takes mContext to be the hosting Activity. The dialog is built only while
            // that activity is not finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
            {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            isFragmentNotStop = true;

            initListView();
        }
        else
        {
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pops the shared FragmentManager's back stack, which leaves
                                    // this page because there is nothing to show offline.
                                    GlobalData.fm.popBackStack();
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A worker that has already passed its flag check keeps running. This only stops a worker
        // that starts later.
        isFragmentNotStop = false;

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The worker's UI runnable null-checks eventItemArray and listView, so once these are
        // cleared it shows the empty panel or skips the adapter.
        eventItemArray = null;

        listView = null;

        ll_none_info = null;

        mContext = null;

        mActivity = null;
    }

    private void initListView()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Read once, at the start of the run. A later onStop does not interrupt a load
                // that is already under way.
                if (isFragmentNotStop)
                {
                    try
                    {
                        if (mContext == null)
                        {
                            return;
                        }

                        String MemberID = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        String MemberPassword = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        boolean isQueryTypeList = false;
                        String Memo = "";
                        String T556807 = "";
                        // execute().get() blocks this worker until the task finishes, which is why
                        // the load runs off the main thread. The request passes isQueryTypeList as
                        // false and empty strings for Memo and T556807, and T holds the raw reply.
                        String T = new CheckEventListInfoAsync(mContext, MemberID, MemberPassword, isQueryTypeList, Memo, T556807).execute().get();

                        // A fresh list for every load, so items from earlier loads never build up;
                        // setXMLToItem appends into it.
                        eventItemArray = new ArrayList<EventItem>();

                        setXMLToItem(T);

                        if (mActivity == null)
                        {
                            return;
                        }

                        // The views can be touched only on the main thread, so the adapter setup
                        // is posted there.
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // eventItemArray is null here when onDestroy ran between parsing
                                // and this runnable.
                                if (eventItemArray != null)
                                {
                                    if (eventItemArray.size() > 0)
                                    {
                                        handler.sendEmptyMessage(SHOW_LIST_VIEW);

                                        if (listView != null)
                                        {
                                            // The adapter receives the same list instance the
                                            // parser filled.
                                            listAdapter = new EventAlreadySignUpListAdapter(mContext, eventItemArray);

                                            listView.setAdapter(listAdapter);
                                        }
                                    }
                                    else
                                    {
                                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                                    }
                                }
                                else
                                {
                                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                                }
                            }
                        });
                    }
                    catch (InterruptedException | ExecutionException e)
                    {
                        e.printStackTrace();

                        // A failed or interrupted wait shows the empty panel. Sending through the
                        // handler is how this worker thread reaches the UI.
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    }

                    // This runs after both success and failure. It clears the flag, so a later
                    // initListView does nothing until onViewCreated or onResume sets the flag again. It also closes
                    // the loading dialog.
                    isFragmentNotStop = false;

                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
            }
        }).start();
    }

    /**
     * Turns the URL-encoded XML reply into EventItem entries appended to eventItemArray. If the
     * encoding is rejected, the exception is printed and the list stays as it was.
     */
    private void setXMLToItem(String T)
    {
        try
        {
            T = URLDecoder.decode(T, "utf-8");
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(T);
            // Only TransXML elements whose T3900 value equals "00" produce items.
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e2 = (Element) nl.item(i);
                String level3 = parser.getValue(e2, "T3900");
                if (level3 != null)
                {
                    if (level3.equals("00"))
                    {
                        // The item count comes from T5568 elements across the whole document,
                        // while the field values are read as the m-th child of the current
                        // TransXML element. For example, three T5568 elements give m = 0, 1 and 2.
                        NodeList nl5 = doc.getElementsByTagName("T5568");
                        if (nl5.getLength() > 0)
                        {
                            for (int m = 0; m < nl5.getLength(); m++)
                            {
                                EventItem eventItem = new EventItem();

                                String T556803 = parser.getChildValue(e2, "T556803", m);           //活動名稱
                                String T556806 = parser.getChildValue(e2, "T556806", m);
                                String T556818 = parser.getChildValue(e2, "T556818", m);           //報名截止日(YYYYMMDD)
                                String T556819 = parser.getChildValue(e2, "T556819", m);           //轉入單號
                                String T556820 = parser.getChildValue(e2, "T556820", m);           //金額
                                String T556816 = parser.getChildValue(e2, "T556816", m);           //剩餘名額

                                // T556806 goes through StringCheck.checkStringNotNull before it is
                                // compared with "C" below. T556819 and T556816 are not passed
                                // through it and are null-checked where they are used.
                                T556803 = StringCheck.checkStringNotNull(T556803);
                                T556806 = StringCheck.checkStringNotNull(T556806);
                                T556818 = StringCheck.checkStringNotNull(T556818);
                                T556820 = StringCheck.checkStringNotNull(T556820);
                                eventItem.setT556803(T556803);
                                eventItem.setT556806(T556806);
                                eventItem.setT556818(T556818);
                                eventItem.setT556820(T556820);

                                // Truncates a decimal count to a whole number before it is stored
                                // and compared. For example, "3.0" parses to 3.0f, casts to 3 and
                                // is stored as "3", and "2.7" becomes "2".
                                if (T556816 != null && !T556816.equals(""))
                                {
                                    float a = Float.parseFloat(T556816);
                                    int b = (int) a;
                                    T556816 = String.valueOf(b);
                                }
                                eventItem.setT556816(T556816);

                                // An item is kept only when T556819 is non-empty and either
                                // T556816 is above zero or T556806 is "C". For example, T556816
                                // "0" with T556806 "A" is dropped, while "0" with "C" is kept.
                                if (!(T556819 == null || T556819.equals("")))    //報名才顯示
                                {
                                    if ((T556816 != null && !T556816.equals("") && Integer.valueOf(T556816) > 0) || T556806.equals("C"))//顯示有名額的地方或是已報名
                                    {
                                        eventItemArray.add(eventItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
}
