/*
 * Shows a floating overlay after a phone call so the user can attach a note to the latest call
 * with a number, schedule a call-again reminder and set per-number flags. onStartCommand reads the
 * number and call state from its intent, loads stored flags and contact details, and then either
 * stops at once or builds the popup, wires its controls and adds it to the WindowManager. The save
 * button runs scheduleCallAgain, updateNote and the flag repository, then requests a Drive sync
 * and stops the service. Cancel, Back and an opened ad also stop it, and onDestroy detaches the
 * overlay and destroys the ad. The service enters the foreground in onCreate, and stopNoteService
 * leaves it before stopping.
 */
package com.zensalin.callrecorder.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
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
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.data.calls.CallDatabase;
import com.zensalin.callrecorder.data.calls.CallRecordRepository;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.model.CallFlags;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.model.LabeledEntry;
import com.zensalin.callrecorder.receiver.AlarmReceiver;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.ContactUtils;
import com.zensalin.callrecorder.utils.DateUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class AddNoteService extends Service {

    private static final String TAG = AddNoteService.class.getSimpleName();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ViewGroup popupView;
    private ImageView thumbnailView, hidePopupControl;
    private EditText nameView, phoneView, noteView, hourView, minuteView, dayView, monthView, yearView;
    private CallRecordRepository callerStore;
    /**
     * foregroundStarted keeps startForegroundNotice from posting twice. answered and outgoingCall
     * are overwritten by every start intent.
     */
    private boolean foregroundStarted = false, answered = false, outgoingCall = false;
    /**
     * Holds the last non-empty number received, so a later intent without a number reuses the
     * previous one.
     */
    private String phoneNumber;
    private View remindView, reminderLayout, hidePopupLayout;
    private ScrollView scroller;
    private CheckBox hidePopupBox, blockBox, recordBox;
    /**
     * Result of the contact lookup, which may be null. It feeds the name and phone fields, and its
     * number keys every write on save.
     */
    private LabeledEntry contact;
    /**
     * Null when the repository has no record for the number; the save handler chooses between
     * insert and update on this.
     */
    private CallFlags callerSettings;
    private AdView adView;
    private ViewGroup adLayout;

    /**
     * Builds a notification that opens MainActivity, brought to the front if it is already
     * running, and makes it the foreground notification with id 1710. Any exception is printed and
     * swallowed, which leaves foregroundStarted false so that a later call tries again.
     */
    private void startForegroundNotice() {
        Notification notification;

        try {
            if (!foregroundStarted) {
                Logger.log(TAG, "startService");
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);

                String channelId = getString(R.string.default_notification_channel_id);

                androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(getBaseContext(), channelId);

                builder.setContentTitle(getString(R.string.note));
                builder.setContentText(getString(R.string.note_hint));
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setVisibility(Color.WHITE);
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // On Android O and later, a notification posted to an unregistered channel is not
                // shown, so the channel is created first. Creating it again with the same id is
                // allowed.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        && notificationManager != null) {

                    NotificationChannel notificationChannel =
                            new NotificationChannel(channelId, getString(R.string.note), NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                notification = builder.build();
                // Plain assignment replaces every flag the builder set, including the auto-cancel
                // flag, so only FLAG_NO_CLEAR remains.
                notification.flags = Notification.FLAG_NO_CLEAR;

                startForeground(1710, notification);

                foregroundStarted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared exit for every path. It removes the notification and stops the service; the overlay
     * itself is removed later in onDestroy.
     */
    private void stopNoteService() {
        Logger.log(TAG, "stopService");
        stopForeground(true);
        foregroundStarted = false;
        stopSelf();
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * After a rotation the popup is laid out again. Waiting one second before scrolling lets that
     * layout finish, so the scroll reaches the new bottom of the form.
     */
    @Override
    public void onConfigurationChanged(Configuration newConf) {
        super.onConfigurationChanged(newConf);
        if (scroller != null) {
            scroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scroller.fullScroll(View.FOCUS_DOWN);
                }
            }, 1000);
        }
    }

    /**
     * Enters the foreground before anything else, then caches the WindowManager that
     * onStartCommand, createAdSize and onDestroy use.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotice();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The overlay is removed only when it is attached, because removeView throws for a view that
     * is not in the window manager. Errors from destroying the ad are caught as Throwable and
     * printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        answered = false;
        foregroundStarted = false;

        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (windowManager != null &&
                popupView != null && popupView.getParent() != null) {
            windowManager.removeView(popupView);
        }
    }

    /**
     * Every exit returns START_REDELIVER_INTENT, so if the process is killed the system restarts
     * the service with the last intent. Early exits call stopNoteService first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand, intent=" + intent + ", flags=" + flags + ", startId=" + startId);

        if (intent != null) {
            String callNumber = intent.getStringExtra("phoneNumber");
            if (callNumber != null && callNumber.length() > 0) {
                phoneNumber = callNumber;
            }

            outgoingCall = intent.getBooleanExtra("isOutgoingCall", false);
            // isAnswered defaults to true, so an intent without that extra is treated as an
            // answered call.
            answered = intent.getBooleanExtra("isAnswered", true);
            Logger.log(TAG, "onStartCommand, mPhoneNumber=" + phoneNumber + ", phone state=");
            if (phoneNumber == null || phoneNumber.length() < 1) {
                Logger.log(TAG, "onStartCommand, return because mPhoneNumber is null");
            } else {
                Logger.log(TAG, "onStartCommand, mAnswered=" + answered);
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    // Loads the stored flags and the contact for the number. Both may come back
                    // null, and the code below checks for that.
                    callerStore = new CallRecordRepository(this);
                    callerSettings = callerStore.getByPhoneNumber(phoneNumber);
                    contact = ContactUtils.lookupContact(this, phoneNumber);

                    if (callerSettings != null) {
                        Logger.log(TAG, "onStartCommand, hideInfoScreen=" + callerSettings.isHideInfoScreen()
                                + ", hideAddingInfoScreen=" + callerSettings.isHideAddingInfoScreen());
                    } else {
                        Logger.log(TAG, "onStartCommand, mCallerSettings is null");
                    }
                }

                // không hỏi nếu không nhấc máy và đó không phải cuộc gọi đi
                if (!answered && !outgoingCall) {
                    // A missed incoming call gets no popup; outgoing calls always get one.
                    stopNoteService();
                    return START_REDELIVER_INTENT;
                }

                // The user earlier asked to hide this popup for the number.
                if (callerSettings != null && callerSettings.isHideAddingInfoScreen()) {
                    Logger.log(TAG, "Hide Adding Info Screen. So return");
                    stopNoteService();
                    return START_REDELIVER_INTENT;
                }

                // The popup is built once per service instance. Later starts reuse the same views
                // and only refresh their contents below.
                if (popupView == null) {
                    // An overlay window has no Activity to handle Back, so this container catches
                    // the key itself, requests a sync and closes the popup.
                    FrameLayout container = new FrameLayout(this) {
                        @Override
                        public boolean dispatchKeyEvent(KeyEvent event) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                try {
                                    DriveHelper.requestSync();
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                stopNoteService();
                            }
                            return super.dispatchKeyEvent(event);
                        }
                    };

                    // để nhận được phím Back
                    container.setFocusable(true);

                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Because the container is passed as root, the layout is attached inside it
                    // and the container itself is returned. popupView is therefore the
                    // Back-handling FrameLayout.
                    popupView = (ViewGroup) inflater.inflate(R.layout.popup_add_info, container);

                    scroller = popupView.findViewById(R.id.scroller);
                    noteView = popupView.findViewById(R.id.noteView);

                    View button = popupView.findViewById(R.id.cancelButton);
                    // Cancel requests a sync and always stops the service, even if the sync
                    // request throws.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                DriveHelper.requestSync();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                stopNoteService();
                            }
                        }
                    });

                    button = popupView.findViewById(R.id.saveButton);
                    // Save. A reminder is used only while its panel is open and its time is at
                    // least one minute ahead. For example, at 10:00:30 an entry of 10:01 gives
                    // 10:01:00, which is below 10:01:30, so it is rejected with a toast. The other
                    // changes are still saved.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String note = noteView.getText().toString().trim();
                            Date date = null;
                            if (reminderLayout.getVisibility() == View.VISIBLE) {
                                date = DateUtils.parseDisplayDateTime(buildDateText());
                                if (date == null || date.getTime() < System.currentTimeMillis() + 60000L) {
                                    date = null;
                                    try {
                                        Toast.makeText(getApplicationContext(), getString(R.string.invalid_date_range), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            // With no note, no ticked box and no valid reminder there is nothing
                            // to save, so the handler returns and the popup stays open.
                            if (note.length() < 1 && !recordBox.isChecked() && !hidePopupBox.isChecked() &&
                                    !blockBox.isChecked() && date == null) {
                                return;
                            }

                            // The reminder, note, flags and record entry are handled in that order
                            // before the sync. Any exception shows its message in a toast, and
                            // finally always closes the popup.
                            try {
                                if (date != null) {
                                    scheduleCallAgain(date.getTime(), note);
                                }
                                updateNote(note);
                                // With no stored settings for this number, a record is created
                                // only when one of the two boxes is ticked. The hide box sets
                                // the adding-info flag and the block box the info-screen flag.
                                if (callerSettings == null) {
                                    if (hidePopupBox.isChecked() || blockBox.isChecked()) {
                                        callerSettings = new CallFlags();
                                        callerSettings.setPhoneNumber(contact.getPhoneNumber());
                                        callerSettings.setName(contact.getName());
                                        callerSettings.setCreatedTime(System.currentTimeMillis());
                                        callerSettings.setStatus("active");
                                        callerSettings.setHideInfoScreen(false);
                                        if (hidePopupBox.isChecked())
                                            callerSettings.setHideAddingInfoScreen(true);
                                        else callerSettings.setHideAddingInfoScreen(false);

                                        if (blockBox.isChecked())
                                            callerSettings.setHideInfoScreen(true);
                                        else callerSettings.setHideInfoScreen(false);

                                        if (callerStore == null)
                                            callerStore = new CallRecordRepository(AddNoteService.this);
                                        callerStore.insert(callerSettings);
                                    }
                                } else {
                                    // With a stored record, both flags are overwritten with the
                                    // current box states, so unticking a box clears its flag.
                                    callerStore.updateHideAddingInfoScreen(contact.getPhoneNumber(), hidePopupBox.isChecked());
                                    callerStore.updateHideInfoScreen(contact.getPhoneNumber(), blockBox.isChecked());
                                }

                                // The record box appends the contact through appendBlacklistEntry.
                                // An IOException there is only printed, and the sync below still
                                // runs.
                                if (recordBox.isChecked()) {
                                    try {
                                        CallRecordUtils.appendBlacklistEntry(AddNoteService.this, contact.getName(), contact.getPhoneNumber());
                                    }
                                    catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                DriveHelper.requestSync();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                            } finally {
                                stopNoteService();
                            }
                        }
                    });

                    remindView = popupView.findViewById(R.id.remindView);
                    reminderLayout = popupView.findViewById(R.id.reminderLayout);

                    dayView = popupView.findViewById(R.id.dayView);
                    monthView = popupView.findViewById(R.id.monthView);
                    yearView = popupView.findViewById(R.id.yearView);

                    hourView = popupView.findViewById(R.id.hourView);
                    minuteView = popupView.findViewById(R.id.minuteView);

                    hidePopupLayout = popupView.findViewById(R.id.hidePopupLayout);
                    hidePopupControl = popupView.findViewById(R.id.hidePopupControl);
                    // Opens or closes the reminder panel and always collapses the options panel.
                    // Opening fills the date fields with today's date; hasHour is false, so the
                    // hour and minute fields keep whatever text they already had.
                    remindView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hidePopupLayout.setVisibility(View.GONE);
                            if (reminderLayout.getVisibility() != View.VISIBLE) {
                                reminderLayout.setVisibility(View.VISIBLE);
                                fillDateFields((new Date()).getTime(), false);
                            } else reminderLayout.setVisibility(View.GONE);
                        }
                    });

                    // Opens or closes the options panel and swaps the arrow icon to match. It
                    // always closes the reminder panel, so at most one of the two is open.
                    hidePopupControl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reminderLayout.setVisibility(View.GONE);
                            if (hidePopupLayout.getVisibility() == View.VISIBLE) {
                                hidePopupLayout.setVisibility(View.GONE);
                                hidePopupControl.setImageResource(R.drawable.ic_down_arrow_circle);
                            } else {
                                hidePopupLayout.setVisibility(View.VISIBLE);
                                hidePopupControl.setImageResource(R.drawable.ic_up_arrow_circle);
                            }
                        }
                    });
                    hidePopupBox = popupView.findViewById(R.id.hidePopup);
                    blockBox = popupView.findViewById(R.id.blockNumberView);
                    recordBox = popupView.findViewById(R.id.recordNumberView);
                    thumbnailView = popupView.findViewById(R.id.thumbnailView);
                    nameView = popupView.findViewById(R.id.nameView);
                    phoneView = popupView.findViewById(R.id.phoneView);

                    adLayout = popupView.findViewById(R.id.adLayout);
                    // Ads are shown only when ProVersionChecker.isAppReady returns false. loadAd
                    // is posted to run after adLayout has been laid out, so createAdSize can read
                    // its real width.
                    if (!ProVersionChecker.isAppReady()) {
                        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
                        adLayout.setVisibility(View.VISIBLE);
                        adLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                loadAd();
                            }
                        });
                    } else adLayout.setVisibility(View.GONE);
                }

                // A new one-shot listener is added on each start and removes itself after the
                // first layout pass. It then scrolls to the bottom after one second, as
                // onConfigurationChanged does.
                scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        scroller.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scroller.fullScroll(View.FOCUS_DOWN);
                            }
                        }, 1000);

                        // removeOnGlobalLayoutListener exists only from Jelly Bean on; older
                        // releases have the other spelling.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            scroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });

                // Fields are filled only when a contact was found. When views are reused, they
                // otherwise keep the previous call's values.
                if (contact != null) {
                    // hiển thị ảnh đại diện người gọi
                    if (contact.getPhotoUri() != null && contact.getPhotoUri().length() > 0)
                        thumbnailView.setImageURI(Uri.parse(contact.getPhotoUri()));

                    nameView.setText(contact.getName());
                    phoneView.setText(contact.getPhoneNumber());
                    // A number starting with UNKNOWN_ makes the phone field editable. updateNote
                    // sends an edited number only while this field is enabled.
                    if (contact.getPhoneNumber().startsWith("UNKNOWN_"))
                        phoneView.setEnabled(true);
                }

                // The boxes show the stored flags. With no record, reused views keep their earlier
                // ticks.
                if (callerSettings != null) {
                    hidePopupBox.setChecked(callerSettings.isHideAddingInfoScreen());
                    blockBox.setChecked(callerSettings.isHideInfoScreen());
                }

                // From Android O on, app overlays must use TYPE_APPLICATION_OVERLAY; older
                // releases take TYPE_SYSTEM_ERROR. Both need the overlay permission.
                int layoutType;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                else {
                    layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }

                // Full width with the height wrapped to the content. FLAG_NOT_TOUCH_MODAL lets
                // touches outside the popup reach the windows behind it, and the lock-screen flags
                // let the popup show over the keyguard.
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, layoutType,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);

                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.x = 0;
                layoutParams.y = 0;
                try {
                    if (callerSettings == null || !callerSettings.isHideAddingInfoScreen())
                    {
                        // On a repeated start the popup may already be attached. It is removed
                        // first because adding an attached view again throws.
                        if (popupView != null && popupView.getParent() != null) {
                            windowManager.removeView(popupView);
                        }
                        windowManager.addView(popupView, layoutParams);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return START_REDELIVER_INTENT;
            }
        } else {
            Logger.log(TAG, "onStartCommand, return because intent is null");
        }

        // This exit is reached when the intent is null and also when no number is known.
        stopNoteService();
        return START_REDELIVER_INTENT;
    }

    /**
     * Converts the ad width to dp for the adaptive banner. For example, 1080 px at density 2.75
     * gives 392 dp. If adLayout has not been measured, its width is 0 and the screen width is used
     * instead.
     */
    private AdSize createAdSize() {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adLayout.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Joins the fields as day/month/year hour:minute for DateUtils.parseDisplayDateTime. Empty
     * fields stay empty in the string, and a null parse result leads to the invalid-range toast in
     * the save handler.
     */
    private String buildDateText() {
        String year = yearView.getText().toString().trim();
        String month = monthView.getText().toString().trim();
        String day = dayView.getText().toString().trim();

        String h = hourView.getText().toString().trim();
        String m = minuteView.getText().toString().trim();

        return day.concat("/").concat(month).concat("/").concat(year)
                .concat(" ").concat(h).concat(":").concat(m);
    }

    /**
     * Builds a new banner each time it is called. removeAllViews keeps banners from piling up. Any
     * Throwable from the ads library is printed and the popup stays without an ad.
     */
    private void loadAd() {
        try {
            // Create an ad.
            adView = new AdView(this);

            adView.setAdSize(createAdSize());
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            adView.setAdListener(new AdListener() {
                /**
                 * Called when the ad opens an overlay covering the screen.
                 */
                @Override
                public void onAdOpened() {
                    // The ad's full-screen overlay would sit on top of this popup, so the service
                    // closes itself.
                    stopNoteService();
                }
            });
            adLayout.removeAllViews();
            adLayout.addView(adView);

            // Create an ad request.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            // Start loading the ad in the background.
            adView.loadAd(adRequestBuilder.build());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the note to the most recent call with the contact's number. An empty note does
     * nothing, and a missing contact only shows a toast.
     */
    private void updateNote(String note) {
        if (note == null || note.length() < 1)
            return;

        if (contact == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.contact_not_found),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        RecordedCallTable callTable = new RecordedCallTable(this);
        long res;

        String name = nameView.getText().toString().trim();
        String phone = phoneView.getText().toString().trim();

        // Name and phone are passed as null when they match the contact's values. The phone is
        // also passed as null while its field is not editable, so only real edits are sent.
        if (name.equals(contact.getName())) {
            name = null;
        }

        if (!phoneView.isEnabled() || phone.equals(contact.getPhoneNumber())) {
            phone = null;
        }

        res = callTable.updateNoteForRecentCall(contact.getPhoneNumber(), note, name, phone);

        // A result of -1 from updateNoteForRecentCall is treated as failure; any other value counts as success.
        if (res != -1)
            Toast.makeText(getApplicationContext(), getString(R.string.update_note_successfully),
                    Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getApplicationContext(), getString(R.string.update_note_fail),
                    Toast.LENGTH_SHORT).show();
    }

    private void scheduleCallAgain(long eventTime, String note) {
        CallSummary event = new CallSummary();

        // Without a contact, no event is saved and no alarm is set. The note becomes the event
        // note, while the title is always the call-again text.
        if (contact != null) {
            long ts = System.currentTimeMillis();
            event.setPhoneNumber(contact.getPhoneNumber());
            event.setName(contact.getName());
            event.setStatus("active");
            event.setTitle(getString(R.string.call_again));
            event.setNote(note);
            event.setEventTime(eventTime);
            event.setCreatedTime(ts);
            event.setUpdatedTime(ts);

            // The event is saved before scheduling, because the alarm needs the id that save
            // returns.
            event.setEventType(10);

            CallDatabase callDatabase = new CallDatabase(this);

            // thêm mới sự kiện
            long eventId = callDatabase.save(event);
            // lên lịch báo thức cho sự kiện
            scheduleAlarm(eventId, eventTime);
        }
    }

    /**
     * Schedules a wake-up broadcast to AlarmReceiver carrying the event id and time.
     */
    private void scheduleAlarm(long eventId, long eventTime) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);

        intent.putExtra("event_id", eventId);
        intent.putExtra("event_time", eventTime);

        // The event id, cast to int, is the request code, so different events keep separate
        // alarms. FLAG_UPDATE_CURRENT refreshes the extras when the same id is scheduled again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat on, set may be delayed or batched, so setExact is used to fire at the chosen
        // time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, eventTime, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, eventTime, pendingIntent);

    }

    /**
     * Fills the reminder fields from a timestamp. Calendar months start at 0, so 1 is added, and
     * day and month are padded to two digits; day 7 becomes "07" and month 12 stays "12". Hour and
     * minute are written only when hasHour is true, and without padding. The only caller passes
     * false.
     */
    private void fillDateFields(long eventTime, boolean hasHour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(eventTime);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        yearView.setText("" + year);
        monthView.setText((month < 10 ? "0" : "") + month);
        if (day < 10)
            dayView.setText("0" + day);
        else dayView.setText("" + day);

        if (hasHour) {
            hourView.setText("" + hour);
            minuteView.setText("" + minute);
        }
    }
}
