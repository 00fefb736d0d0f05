/*
 * Reacts to the VoIP recording switch. Enabling it shows the confirm dialog with a
 * VoipPermissionListener and returns false, leaving the setting off until OK in that callback
 * checks it. Disabling it removes the others category only if video recording is also off, then
 * accepts the change.
 */
package com.zensalin.callrecorder.ui;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.utils.DialogUtils;

class VoipPreferenceListener implements Preference.OnPreferenceChangeListener {
    final VoipSettingsFragment fragment;
    final PreferenceScreen screen;
    final PreferenceCategory others;
    final BaseAdapter adapter;

    VoipPreferenceListener(VoipSettingsFragment fragment, PreferenceScreen screen, PreferenceCategory others, BaseAdapter adapter) {
        this.fragment = fragment;
        this.screen = screen;
        this.others = others;
        this.adapter = adapter;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean isEnabled = (boolean) newValue;
        if (isEnabled) {
            DialogUtils.showConfirmDialogById(fragment.getActivity(), R.string.app_name,
                    R.string.request_accessibility_permission_msg, new VoipPermissionListener(this));
        }
        // The dialog has already been shown above; this check only rejects the direct change.
        if (isEnabled) {
            return false;
        }
        // If the video key was never stored it counts as off, and others is removed.
        boolean isVideoEnabled = fragment.preferences.getBoolean(fragment.getString(R.string.pref_record_voip_video), false);
        if (!isVideoEnabled) {
            screen.removePreference(others);
        }
        return true;
    }
}
