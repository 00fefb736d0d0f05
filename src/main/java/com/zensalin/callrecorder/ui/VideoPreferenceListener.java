/*
 * Reacts to the VoIP video recording switch. Turning it on is never applied here: a confirm dialog
 * is shown with a VideoPermissionListener, and false is returned so the stored value stays off
 * until that callback checks the switch. Turning it off hides the video category, and hides the
 * other category too unless plain VoIP recording is still on.
 */
package com.zensalin.callrecorder.ui;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.utils.DialogUtils;

class VideoPreferenceListener implements Preference.OnPreferenceChangeListener {
    final VoipSettingsFragment fragment;
    final PreferenceScreen screen;
    final PreferenceCategory videocall;
    final PreferenceCategory others;
    final BaseAdapter adapter;

    VideoPreferenceListener(VoipSettingsFragment fragment, PreferenceScreen screen, PreferenceCategory videocall, PreferenceCategory others, BaseAdapter adapter) {
        this.fragment = fragment;
        this.screen = screen;
        this.videocall = videocall;
        this.others = others;
        this.adapter = adapter;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean isEnabled = (boolean) newValue;
        if (isEnabled) {
            DialogUtils.showConfirmDialogById(fragment.getActivity(), R.string.app_name,
                    R.string.request_accessibility_permission_msg, new VideoPermissionListener(this));
            return false;
        } else {
            screen.removePreference(videocall);
            // A key that was never stored reads as false, so in that case others is removed as
            // well.
            boolean isVoipEnabled = fragment.preferences.getBoolean(fragment.getString(R.string.pref_record_voip), false);
            if (!isVoipEnabled) {
                screen.removePreference(others);
            }
            adapter.notifyDataSetChanged();
        }
        return true;
    }
}
