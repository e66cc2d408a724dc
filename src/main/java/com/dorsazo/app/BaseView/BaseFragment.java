/*
 * Lets every page fragment open another page by handing the target fragment and its arguments to
 * the hosting MainActivity.
 */
package com.dorsazo.app.BaseView;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dorsazo.app.Activity.MainActivity;

/**
 * The pages' base: opens another page in MainActivity's page container.
 */
public class BaseFragment extends Fragment {

    /**
     * Works only while attached to a MainActivity; the cast fails on any other host.
     */
    public void changeFragment(Fragment targetFragment, Bundle bundle) {
        ((MainActivity) getActivity()).changeFragment(targetFragment, bundle);
    }

    public void changeFragmentWithTag(Fragment targetFragment, Bundle bundle, String tagName) {
        ((MainActivity) getActivity()).changeFragmentWithTag(targetFragment, bundle, tagName);
    }
}
