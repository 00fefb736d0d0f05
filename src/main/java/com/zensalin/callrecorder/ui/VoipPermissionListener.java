/*
 * Answers the accessibility-permission prompt for VoIP recording using the state held by a
 * VoipPreferenceListener. Cancel unchecks the switch and refreshes the list. OK shows the
 * fragment's accessibility dialog when the service is off, then shows the others category and
 * checks the switch; the videocall category is not touched on this path.
 */
package com.zensalin.callrecorder.ui;

import android.preference.TwoStatePreference;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.utils.DeviceUtils;
import com.zensalin.callrecorder.utils.DialogUtils;

class VoipPermissionListener implements DialogUtils.ConfirmCallback {
    final VoipPreferenceListener listener;

    VoipPermissionListener(VoipPreferenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        ((TwoStatePreference) listener.screen.findPreference(listener.fragment.getString(R.string.pref_record_voip))).setChecked(false);
        listener.adapter.notifyDataSetChanged();
    }

    @Override
    public void onOk() {
        if (!DeviceUtils.isAccessibilityServiceEnabled(listener.fragment.getActivity().getApplicationContext())) {
            // An exception from showing the dialog is only printed, so the switch is still
            // checked.
            try {
                listener.fragment.accessibilityDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listener.screen.removePreference(listener.others);
        listener.screen.addPreference(listener.others);
        ((TwoStatePreference) listener.screen.findPreference(listener.fragment.getString(R.string.pref_record_voip))).setChecked(true);
        listener.adapter.notifyDataSetChanged();
    }
}
