package com.zensalin.callrecorder.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.DeviceUtils;
import com.zensalin.callrecorder.utils.DialogUtils;

/**
 * Settings screen. The video-call and "others" categories are added or removed at runtime to
 * follow the VoIP and video recording switches. The listeners below share this fragment's
 * preferences and accessibility dialog.
 */
public class VoipSettingsFragment extends PreferenceFragment {

    SharedPreferences preferences;
    Dialog accessibilityDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        preferences = getPreferenceManager().getSharedPreferences();

        // The root list adapter is notified after categories are added or removed, so the list
        // redraws.
        final BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter();

        // A single dialog that sends the user to accessibility settings, reused by both permission
        // listeners.
        accessibilityDialog = DialogUtils.createAccessibilityDialog(getActivity(), new DialogUtils.PolicyCallback() {
            @Override
            public void onTutorial() {
                try {
                    String url = getString(R.string.guide_enable_accessibility_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onOk(boolean userInitiated) {
                try {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.pref_screen_root));
        final PreferenceCategory videocall = (PreferenceCategory) findPreference(getString(R.string.pref_category_video_config));
        final PreferenceCategory others = (PreferenceCategory) findPreference(getString(R.string.pref_category_others));
        final SwitchPreference videoPref = (SwitchPreference) findPreference(getString(R.string.pref_record_voip_video));

        SwitchPreference pref = (SwitchPreference) findPreference(getString(R.string.pref_external_sd_card));
        pref.setSummary(CallRecordUtils.getVideoDir());

        pref = (SwitchPreference) findPreference(getString(R.string.pref_record_voip));
        pref.setOnPreferenceChangeListener(new VoipPreferenceListener(this, screen, others, adapter));

        videoPref.setOnPreferenceChangeListener(new VideoPreferenceListener(this, screen, videocall, others, adapter));

        PreferenceCategory voip = (PreferenceCategory) findPreference(getString(R.string.pref_category_voip));
        // Video recording is offered only on API 21 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            voip.removePreference(videoPref);
        }
        boolean isVideoEnabled = preferences.getBoolean(getString(R.string.pref_record_voip_video), false);
        // The video category and "others" are shown only when video recording is on and the device
        // runs API 21 or above.
        if (!isVideoEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            screen.removePreference(videocall);
            screen.removePreference(others);
        }

        boolean isEnabled = preferences.getBoolean(getString(R.string.pref_record_voip), false);
        // If a switch is saved as on while the accessibility service is off, the user is prompted
        // again. A failure to show the dialog is only logged.
        if ((isEnabled || isVideoEnabled) && !DeviceUtils.isAccessibilityServiceEnabled(getActivity().getApplicationContext())) {
            try {
                accessibilityDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Removing first makes the add take effect even when the category is already present, so
        // "others" is shown whenever VoIP recording is on.
        if (isEnabled) {
            screen.removePreference(others);
            screen.addPreference(others);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        if (accessibilityDialog != null && accessibilityDialog.isShowing()) {
            accessibilityDialog.dismiss();
        }
        super.onDestroy();
    }
}
