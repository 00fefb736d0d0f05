/*
 * Shows a note-entry popup as an overlay window for one recorded call passed in the start intent,
 * and writes the typed note, contact name and call direction back to the voice-call or video-call
 * table. onCreate enters the foreground and may prepare a banner ad. onStartCommand builds the
 * view tree once, fills it from the intent's record and attaches it to the WindowManager again.
 * The Save, Cancel and Back paths, and an opened ad, all end in hidePopup, which leaves the
 * foreground and stops the service so that onDestroy detaches the window and frees the ad.
 */
package com.zensalin.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.data.calls.VideoCallTable;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.model.ContactIdentity;
import com.zensalin.callrecorder.model.VideoCallRecord;
import com.zensalin.callrecorder.utils.DateUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AddVideoNoteService extends Service {
    private static final String TAG = AddVideoNoteService.class.getSimpleName();

    private WindowManager windowManager;
    private ViewGroup rootView;
    private WindowManager.LayoutParams layoutParams;

    private EditText noteView;
    private TextView nameView;
    private TextView phoneView;
    private TextView errorView;

    private CheckBox incomingCheckBox;
    private CheckBox hidePopupCheckBox;

    private ScrollView scroller;

    /**
     * Set from the "video_call" extra on each start with a non-null intent, and null if that extra
     * is absent, so a start with a null intent keeps the previous record.
     */
    private VideoCallRecord callRecord;
    /**
     * Chooses the table saveNote writes to: true goes to RecordedCallTable plus
     * DriveHelper.requestSync, false goes to VideoCallTable.
     */
    private boolean isVoiceCall;

    private SharedPreferences prefs;
    /**
     * Guards showForegroundNotification so startForeground runs once per foreground period;
     * hidePopup clears it.
     */
    private boolean isForeground = false;
    /**
     * Created and loaded in onCreate only when ads apply; onStartCommand moves it into the popup's
     * ad slot and onDestroy destroys it.
     */
    private AdView adView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * After a configuration change such as rotation, scrolls the popup to its bottom one second
     * later so the new layout has settled first; this is skipped before the view tree exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (scroller != null) {
            scroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scroller.fullScroll(View.FOCUS_DOWN);
                }
            }, 1000);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        showForegroundNotification();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The ad is only prepared for non-pro users when DateUtils.shouldShowAds() agrees;
        // otherwise adView stays null.
        if (!ProVersionChecker.isAppReady() && DateUtils.shouldShowAds()) {
            try {
                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Logger.info("Ads", "onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.info("Ads", "onAdFailedToLoad");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.info("Ads", "onAdLeftApplication");
                    }

                    @Override
                    public void onAdLoaded() {
                        Logger.info("Ads", "onAdLoaded");
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.info("Ads", "onAdOpened");
                        // Opening the ad closes the popup and stops the service.
                        hidePopup();
                    }
                });
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");

        // Remove the popup
        if (windowManager != null && rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            this.callRecord = intent.getParcelableExtra("video_call");
            isVoiceCall = intent.getBooleanExtra("isVoiceCall", false);
        }

        // If could not get the call then return
        if (this.callRecord == null) {
            // Without a record there is nothing to annotate, so the service stops before any
            // window is shown.
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // A start that follows hidePopup finds isForeground false and enters the foreground again;
        // otherwise this call is a no-op.
        showForegroundNotification();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        FrameLayout frm = null;
        // The view tree and its listeners are built only on the first start; later starts reuse
        // them and only refill the fields below.
        if (rootView == null) {
            frm = new FrameLayout(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // Any Back key event, press or release, requests a sync and closes the popup;
                    // the event still goes on to normal dispatch.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        try {
                            DriveHelper.requestSync();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        hidePopup();
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            // Focusable so that key events, Back included, reach this container's
            // dispatchKeyEvent.
            frm.setFocusable(true);
            // Inflating with frm as root attaches the layout to frm and returns frm, so rootView
            // is the key-handling FrameLayout.
            rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.popup_add_voip_note, frm);

            scroller = rootView.findViewById(R.id.scroller);

            noteView = rootView.findViewById(R.id.noteView);

            // Cancel button
            View cancelBtn = rootView.findViewById(R.id.cancelButton);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePopup();
                }
            });

            // Save button
            View saveBtn = rootView.findViewById(R.id.saveButton);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads nameView, hidePopupCheckBox and incomingCheckBox at click time; those
                    // fields are assigned after this listener is set, and clicks only arrive once
                    // onStartCommand has returned.
                    String note = noteView.getText().toString().trim();
                    String name = nameView.getText().toString().trim();

                    // A blank name keeps the popup open with a warning. When a name is present, an
                    // empty note only goes on if "hide popup" is checked; saveNote then writes
                    // nothing, but the hide preference is still stored and the popup closes.
                    if (name != null && name.length() >= 1) {
                        if (note.length() < 1 && !hidePopupCheckBox.isChecked()) {
                            return;
                        }

                        try {
                            String voiceCall = callRecord.getSourceApp();
                            // Checking incoming replaces the record's source app with the fixed
                            // "INCOMING_CALL" marker, the same value that pre-checks the box when
                            // the popup is filled.
                            if (incomingCheckBox.isChecked()) {
                                voiceCall = "INCOMING_CALL";
                            }

                            saveNote(note, name, voiceCall);
                            // The preference is written after saveNote, so an exception from
                            // saving skips it; commit writes synchronously.
                            if (hidePopupCheckBox.isChecked()) {
                                prefs.edit()
                                        .putBoolean(getString(R.string.pref_hide_voip_note_popup), true)
                                        .commit();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                        } finally {
                            hidePopup();
                        }
                    } else {
                        try {
                            errorView.setText(R.string.warning_name_empty);

                            Toast.makeText(getApplicationContext(), R.string.warning_name_empty, Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            hidePopupCheckBox = rootView.findViewById(R.id.hidePopup);

            nameView = rootView.findViewById(R.id.nameView);
            phoneView = rootView.findViewById(R.id.phoneView);
            errorView = rootView.findViewById(R.id.errorView);

            incomingCheckBox = rootView.findViewById(R.id.incomingCheckbox);

            // If not pro version, we show the ADS
            ViewGroup adLayout = rootView.findViewById(R.id.adLayout);

            // If not pro version, show the Ads
            if (!ProVersionChecker.isAppReady()) {
                try {
                    MobileAds.initialize(getApplicationContext(),
                            "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

                    // Only the pro check applies here, unlike in onCreate. For non-pro users the
                    // slot becomes visible even when adView is null, and then it stays empty. The
                    // slot is cleared before adding because a view can have only one parent.
                    adLayout.setVisibility(View.VISIBLE);
                    adLayout.removeAllViews();
                    if (this.adView != null) {
                        adLayout.addView(this.adView);
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        // A second load request is made here, now that the view sits in the
                        // popup's layout.
                        this.adView.loadAd(adRequest);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }

        // Registered on every start. The listener removes itself after its first callback, so each
        // start causes one delayed scroll to the bottom once the new content is laid out.
        scroller.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // scroll down to the bottom.
                        scroller.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scroller.fullScroll(View.FOCUS_DOWN);
                            }
                        }, 1000);

                        // removeGlobalOnLayoutListener is marked as deprecated
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            scroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                    }
                });

        // callLog is never null here, because a null record returned above.
        ContactIdentity callLog = callRecord;
        if (callLog != null) {
            // The name field is prefilled with the record's number and the second field with its
            // video path; Save reads nameView back as the contact name.
            nameView.setText(callLog.getNumber());
            phoneView.setText(callRecord.getVideoPath());
            // A reused view is cleared of the earlier call's note and direction.
            noteView.setText("");
            incomingCheckBox.setChecked(callRecord.getSourceApp() != null && callRecord.getSourceApp().equals("INCOMING_CALL"));
        }

        // From Android O apps must use TYPE_APPLICATION_OVERLAY for such windows;
        // TYPE_SYSTEM_ERROR is used before that.
        int layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // Full width, content height, pinned top-left. Without FLAG_NOT_FOCUSABLE the window takes
        // focus, so the note field can get the keyboard and Back reaches the container.
        // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind, and the keyguard
        // flags show it over the lock screen.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, layoutType,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;

        try {
            // A second start while the popup is showing removes it first, since addView on an
            // attached view throws; any failure here, such as a missing overlay permission, is
            // only printed.
            if (rootView != null && rootView.getParent() != null) {
                windowManager.removeView(rootView);
            }

            windowManager.addView(rootView, layoutParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If the process is killed, the system restarts the service with the same intent, so the
        // record comes back with it.
        return Service.START_REDELIVER_INTENT;
    }

    private void saveNote(String note, String contact, String sourceApp) {
        // An empty note writes nothing and shows no toast, even when Save reached here with hide
        // popup checked.
        if (note == null || note.length() < 1) {
            return;
        }

        if (callRecord == null) {
            return;
        }

        long count;
        // Both tables receive the same id, note, contact and source app values; only the voice
        // path also requests a sync.
        if (isVoiceCall) {
            count = new RecordedCallTable(this).updateCallById(
                    callRecord.getId(), note, contact, sourceApp);
            DriveHelper.requestSync();
        } else {
            count = new VideoCallTable(this).updateDetails(
                    callRecord.getId(), note, contact, sourceApp);
        }
        // Only -1 counts as a failed update; any other count, 0 included, shows the success toast.
        if (count != -1) {
            Toast.makeText(getApplicationContext(), getString(R.string.update_note_successfully), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.update_note_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void showForegroundNotification() {
        try {
            // Called from both onCreate and onStartCommand; the flag keeps startForeground to one
            // call until hidePopup resets it.
            if (!isForeground) {
                Logger.debug(TAG, "startService");

                // start in foreground mode
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                String channelId = getString(R.string.default_notification_channel_id);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), channelId);
                builder.setContentTitle(getString(R.string.notification_popup_title));
                builder.setContentText(getString(R.string.notification_popup_text));
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setAutoCancel(true);
                // VISIBILITY_SECRET keeps it off the lock screen. Minimum priority applies before
                // Android O; from O the channel's importance is used instead.
                builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                builder.setContentIntent(pendingIntent);
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                }

                // From O a notification needs an existing channel; creating a channel again with
                // an existing id does not change its importance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel human readable title", importance);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }

                Notification notification = builder.build();
                // Assigning flags replaces the bits the builder set, auto-cancel included, and
                // leaves only FLAG_NO_CLEAR.
                notification.flags = Notification.FLAG_NO_CLEAR;

                // 1720 is this service's notification id; the notification stays while the popup
                // is open.
                startForeground(1720, notification);

                isForeground = true;
            }
        } catch (Exception ex) {
            // A failure to enter the foreground is only printed; isForeground stays false, so the
            // next call tries again.
            ex.printStackTrace();
        }
    }

    private void hidePopup() {
        // stopForeground(true) also removes the notification; stopSelf then leads to onDestroy,
        // which detaches the popup window and destroys the ad.
        Logger.debug(TAG, "stopService");
        stopForeground(true);
        isForeground = false;

        stopSelf();
    }
}
