/*
 * Base class for the app's fragments. It keeps the host as a FragmentActivity in activity on each
 * attach, turns on options menus in onCreate, and offers isAttached for code that must not touch
 * the activity or its views after detaching.
 */
package com.zensalin.callrecorder.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zensalin.callrecorder.common.Logger;

public class BaseFragment extends Fragment {

    protected FragmentActivity activity;

    public boolean isAttached() {
        return isAdded() && getActivity() != null;
    }

    public void setActionBarTitle(String title) {
        if (isAttached()) {
            activity = (FragmentActivity) getActivity();
            activity.setTitle(title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads cast the host, so the host must be a FragmentActivity or
        // attaching throws ClassCastException.
        this.activity = (FragmentActivity) activity;
        Logger.debug("onAttach Activity", getClass().getName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (FragmentActivity) context;
        Logger.debug("onAttach Context", getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
