/*
 * Handles the answer to the accessibility-permission prompt raised when VoIP video recording is
 * switched on, working on the fragment, screen, categories and adapter held by the
 * VideoPreferenceListener that created it. Cancel leaves the switch unchecked and refreshes the
 * list. OK may first show the fragment's accessibility dialog, then shows the video and other
 * categories, checks the switch and refreshes the list.
 */
package com.zensalin.callrecorder.ui;

import android.preference.TwoStatePreference;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.utils.DeviceUtils;
import com.zensalin.callrecorder.utils.DialogUtils;

class VideoPermissionListener implements DialogUtils.ConfirmCallback {
    final VideoPreferenceListener listener;

    VideoPermissionListener(VideoPreferenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        ((TwoStatePreference) listener.screen.findPreference(listener.fragment.getString(R.string.pref_record_voip_video))).setChecked(false);
        listener.adapter.notifyDataSetChanged();
    }

    @Override
    public void onOk() {

        // The dialog appears only when the service is not already enabled; a failure to show it is
        // just printed, and the switch is still turned on.
        if (!DeviceUtils.isAccessibilityServiceEnabled(listener.fragment.getActivity().getApplicationContext())) {
            try {
                listener.fragment.accessibilityDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each category is removed and then added, so it ends up on the screen whether or not it
        // was shown before.
        listener.screen.removePreference(listener.videocall);
        listener.screen.addPreference(listener.videocall);
        listener.screen.removePreference(listener.others);
        listener.screen.addPreference(listener.others);

        ((TwoStatePreference) listener.screen.findPreference(listener.fragment.getString(R.string.pref_record_voip_video))).setChecked(true);

        listener.adapter.notifyDataSetChanged();
    }
}
