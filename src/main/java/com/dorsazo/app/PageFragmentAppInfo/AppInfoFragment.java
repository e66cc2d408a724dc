/*
 * Shows app and device details: onCreateView looks up three text views, and onViewCreated sets the
 * action bar title and fills them with the version string from VersionParser, the device brand and
 * model, and the Android release string.
 */
package com.dorsazo.app.PageFragmentAppInfo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.VersionParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

public class AppInfoFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    private TextView tv_app_version, tv_phone_model, tv_os_version;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_app_info, null);

        tv_app_version = (TextView) view.findViewById(R.id.tv_app_version);
        tv_phone_model = (TextView) view.findViewById(R.id.tv_phone_model);
        tv_os_version = (TextView) view.findViewById(R.id.tv_os_version);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Filled here because onViewCreated runs before onResume, and the title line below needs
        // mContext.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
        //在ActionBar上顯示
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_app_info));

        // Uses the activity cached just above as VersionParser's input.
        String appVersionStr = VersionParser.getFullVersionCode(mActivity);
        // Brand and model are joined with one space; brand B and model M give "B M".
        String phoneModel = Build.BRAND + " " + Build.MODEL;
        // RELEASE is the user-visible Android version string, not the numeric API level.
        String phoneOSVersion = Build.VERSION.RELEASE;

        tv_app_version.setText(appVersionStr);
        tv_phone_model.setText(phoneModel);
        tv_os_version.setText(phoneOSVersion);
    }
}
