package com.zensalin.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.SplashActivity;
import com.zensalin.callrecorder.service.RecordService;
import com.zensalin.callrecorder.service.ShowLatestNoteService;
import com.zensalin.callrecorder.ui.SettingsFragment;

/**
 * Follows the phone's calls and drives RecordService: ringing looks the caller up (command 4)
 * and shows their latest note, off-hook starts the recording (command 2), and idle after a call
 * ends it (command 3). It keeps CallRecorderApp's call state for the services that read it.
 */
public class PhoneCallReceiver extends BroadcastReceiver {
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private static String number;
    private static boolean outgoing;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            outgoing = true;
            String launcher = SettingsFragment.getLauncherNumber(context);
            if (!TextUtils.isEmpty(launcher) && launcher.equals(number)) {
                // The launcher number ends its call and shows the hidden launcher icon again.
                setResultData(null);
                ComponentName splash = new ComponentName(context, SplashActivity.class);
                context.getPackageManager().setComponentEnabledSetting(splash,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                context.startActivity(new Intent().setComponent(splash).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null || state.equals(lastState)) {
            return;
        }
        String incoming = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        CallRecorderApp app = CallRecorderApp.getInstance();
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            number = incoming;
            outgoing = false;
            if (!TextUtils.isEmpty(number)) {
                showLatestNote(context, number);
            }
            startRecordService(context, 4);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (!outgoing && !TextUtils.isEmpty(incoming)) {
                number = incoming;
            }
            if (TextUtils.isEmpty(number)) {
                number = "UNKNOWN_" + System.currentTimeMillis();
            }
            app.setInCall(true);
            app.setCallStartTime(System.currentTimeMillis());
            app.setRecording(true);
            startRecordService(context, 2);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(lastState)) {
                startRecordService(context, 3);
            } else {
                context.stopService(new Intent(context, RecordService.class));
            }
            context.stopService(new Intent(context, ShowLatestNoteService.class));
            app.clearState();
            number = null;
            outgoing = false;
        }
        lastState = state;
    }

    private static void startRecordService(Context context, int commandType) {
        Intent service = new Intent(context, RecordService.class);
        service.putExtra("commandType", commandType);
        service.putExtra("phoneNumber", number);
        service.putExtra("isOutgoingCall", outgoing);
        ContextCompat.startForegroundService(context, service);
    }

    /**
     * Shows the latest note kept for this number.
     */
    public static void showLatestNote(Context context, String phoneNumber) {
        Intent intent = new Intent(context, ShowLatestNoteService.class);
        intent.putExtra("phoneNumber", phoneNumber);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * A number read on the in-call screen: it names the call when the phone gave none.
     */
    public static void updatePhoneNumber(Context context, String phoneNumber) {
        CallRecorderApp.getInstance().setContactName(phoneNumber);
    }
}
