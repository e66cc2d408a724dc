/*
 * Shows a page with two tappable text items, one that logs the member out and one that opens the
 * DeleteMemberApplyFragment page. onCreateView inflates the layout and finds both views;
 * onViewCreated caches the context and activity, sets the page title through ViewControl and
 * attaches a listener to each item; onDestroy drops those references. Logging out first asks for
 * confirmation in a dialog. Confirming clears the stored member data, starts FlashPictureActivity
 * and finishes the hosting activity.
 */
package com.dorsazo.app.PageFragmentElse;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Activity.FlashPictureActivity;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentDeleteMemberApply.DeleteMemberApplyFragment;
import com.dorsazo.app.R;

public class ElseFragment extends BaseFragment
{
    private Activity mActivity;
    private Context mContext;

    private TextView tv_logout;

    private TextView tv_delete_member_apply;

    /**
     * Dispatches taps by view id and ignores any other id. It keeps the context it was built with,
     * which is mContext at the time onViewCreated ran, and hands it to Logout.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        public Context context;

        public MyOnClickListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.tv_logout:
                {
                    Logout(context);
                }
                break;

                case R.id.tv_delete_member_apply:
                {
                    // Leaves this page through BaseFragment.changeFragment, passing a new
                    // DeleteMemberApplyFragment and null as the second argument.
                    changeFragment(new DeleteMemberApplyFragment(), null);
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The null root means layout parameters set on the root of the layout XML are not applied
        // to any parent.
        View view = inflater.inflate(R.layout.fragment_else, null);

        tv_logout = (TextView) view.findViewById(R.id.tv_logout);

        tv_delete_member_apply = (TextView) view.findViewById(R.id.tv_delete_member_apply);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fills the references only while they are null, so they come back after onDestroy clears
        // them. onViewCreated does the same, so whichever of the two runs first sets them.
        if(mContext == null)
        {
            mContext = getContext();
        }

        if(mActivity == null)
        {
            mActivity = getActivity();
        }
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

        // Dereferences mContext straight away, so this relies on getContext having returned the
        // attached context.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_else));

        tv_logout.setOnClickListener(new MyOnClickListener(mContext));

        tv_delete_member_apply.setOnClickListener(new MyOnClickListener(mContext));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases the cached context, activity and views so the fragment no longer holds them
        // after destruction.
        mContext = null;
        mActivity = null;

        tv_logout = null;

        tv_delete_member_apply = null;
    }

    private void Logout(final Context context)
    {
        String msg = context.getResources().getString(R.string.alert_dialog_on_logout_msg);
        String title = context.getResources().getString(R.string.text_remind);
        String sure = context.getResources().getString(R.string.text_sure);
        String cancel = context.getResources().getString(R.string.text_cancel);

        // Html.fromHtml renders any markup in the message resource as styled text in the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(Html.fromHtml(msg))
                .setPositiveButton(sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The order matters: stored member data is cleared before the splash
                        // activity starts, and finishing mActivity afterwards means pressing back
                        // cannot return to this page. These calls use the mActivity field rather
                        // than the context passed in.
                        MemberInfoData.clearData(context);
                        Intent mintent1 = new Intent();
                        mintent1.setClass(mActivity, FlashPictureActivity.class);
                        mActivity.startActivity(mintent1);
                        mActivity.finish();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling only closes the dialog, and no member data is touched.
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

}
