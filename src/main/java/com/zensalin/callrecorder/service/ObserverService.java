/*
 * Accessibility service that does three things for each event. It stops a screen recording once
 * the user moves to an unrelated app, shows a draggable record button over a supported VoIP app,
 * and, while a call is active, walks the event's node tree for on-screen text that looks like a
 * phone number, handing it to CallRecorderApp and PhoneCallReceiver. Tapping the button removes it
 * and opens RequestPermissionActivity with a new VideoCallRecord. The permissionRequested and
 * startedScreenRecorder fields then track that recording until stopRecordingOnLeave resets them.
 * onCreate prepares the button window and its saved position, and onServiceConnected chooses which
 * events arrive.
 */
package com.zensalin.callrecorder.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.RequestPermissionActivity;
import com.zensalin.callrecorder.m.CallAppInfo;
import com.zensalin.callrecorder.m.CallPreferences;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.model.CountedEntry;
import com.zensalin.callrecorder.model.VideoCallRecord;
import com.zensalin.callrecorder.receiver.PhoneCallReceiver;
import com.zensalin.callrecorder.utils.ContactUtils;

import java.util.Locale;

public class ObserverService
        extends AccessibilityService {
    private static final String TAG = ObserverService.class.getSimpleName();

    private SharedPreferences prefs;

    private WindowManager windowManager;
    private GestureDetector gestureDetector;

    private ViewGroup overlayView;

    private WindowManager.LayoutParams layoutParams;

    /**
     * Set when the permission screen is launched so a second tap cannot launch another; cleared
     * when the recording stops.
     */
    private boolean permissionRequested = false;
    /**
     * 0 when idle and 2 after the permission screen was launched; only the value 2 lets
     * stopRecordingOnLeave act.
     */
    private int startedScreenRecorder = 0;

    /**
     * Built in showRecordButton for the matched app; its source app name is what
     * stopRecordingOnLeave compares packages against.
     */
    private VideoCallRecord callRecord;

    public ObserverService() {
        // Load the supported call app list
        CallAppInfo[] apps = CallAppInfo.apps;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Logger.verbose(TAG, "processAccessibilityEvent, eventType="
                + event.getEventType() + ", packageName=" + event.getPackageName()
                + ", className=" + event.getClassName()
                + ", mStartedScreenRecorder=" + startedScreenRecorder);

        // Stopping is checked before the button is shown. An event from an unrelated app ends the
        // recording and does not bring the button back, while an event from a call app can bring
        // back a detached button.
        stopRecordingOnLeave(event.getPackageName());
        showRecordButton(event.getPackageName());

        // Only the event's source subtree is scanned, not the whole window.
        AccessibilityNodeInfo rootNode = event.getSource();

        if (rootNode == null) {
            return;
        }

        processNodeTree(rootNode, event.getEventType());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Init the call prefs
        new CallPreferences(this);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                removeOverlay();
                launchPermissionRequest();

                return true;
            }
        });

        // overlayView is null in a fresh instance, so this block runs once per service creation.
        if (overlayView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // Get the device height so that later we can fit the video record button to the
            // bottom of the page
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            overlayView = (ViewGroup) LayoutInflater.from(this)
                    .inflate(
                            R.layout.overlay_record_video_button,
                            null,
                            false);
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                // Last raw pointer position, so each MOVE applies only the distance since the
                // previous event.
                float prevX;
                float prevY;
                float deltaX;
                float deltaY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        prevX = event.getRawX();
                        prevY = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        deltaX = event.getRawX() - prevX;
                        deltaY = event.getRawY() - prevY;

                        prevX = event.getRawX();
                        prevY = event.getRawY();

                        // With BOTTOM|END gravity, x counts leftward from the right edge and y
                        // upward from the bottom, so the deltas are subtracted. A finger moving 20
                        // px right and 30 px down lowers x by 20 and y by 30, which moves the
                        // button the same way.
                        layoutParams.x -= deltaX;
                        layoutParams.y -= deltaY;
                        windowManager.updateViewLayout(overlayView, layoutParams);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The position is saved on release, and onCreate restores it as the
                        // starting position.
                        prefs.edit().putInt(getString(R.string.pref_logo_pos_x), layoutParams.x)
                                .commit();
                        prefs.edit().putInt(getString(R.string.pref_logo_pos_y), layoutParams.y)
                                .commit();
                    }

                    gestureDetector.onTouchEvent(event);

                    // Consuming every event keeps the rest of the gesture coming to this view.
                    return true;
                }
            });

            int layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            // FLAG_NOT_FOCUSABLE leaves key input and the keyboard with the call app underneath.
            // FLAG_LAYOUT_NO_LIMITS lets the button be dragged past screen edges, and
            // FLAG_SHOW_WHEN_LOCKED keeps it over the lock screen.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, layoutType,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            // 10 px in from the right edge, since END gravity measures x from there.
            layoutParams.x = 10;

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_video_camera);

            // Margin bottom
            int marginBottom = 30;
            // Default offset up from the bottom edge is the screen height less the icon height, 30
            // px and the status bar. For example, 1920 − 144 − 30 − 72 gives y = 1674. The decoded
            // icon is used only for its height.
            layoutParams.y = displayMetrics.heightPixels - icon.getHeight()
                    - marginBottom - getStatusBarHeight(this);

            // A position saved by an earlier drag wins; the computed values only apply when
            // nothing is stored.
            int logoPosX =
                    prefs.getInt(getString(R.string.pref_logo_pos_x), layoutParams.x);
            int logoPosY =
                    prefs.getInt(getString(R.string.pref_logo_pos_y), layoutParams.y);

            layoutParams.x = logoPosX;
            layoutParams.y = logoPosY;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug(TAG, "onDestroy");

        removeOverlay();
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // Replaces the service's event configuration: only TYPE_WINDOW_STATE_CHANGED events
        // arrive, and a notificationTimeout of 0 means no batching delay.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 0L;

        // Without this flag getViewIdResourceName returns nothing, and processNodeTree could not
        // match ContactUtils.INCALL_UI_ID_NAMES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Report the view resource ids of the nodes
            info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        }

        this.setServiceInfo(info);
    }

    /**
     * Depth-first walk over the subtree. Every level returns at once when no call is in progress
     * (start time 0 or less) or a contact name is already known.
     */
    private void processNodeTree(AccessibilityNodeInfo info, int eventType) {
        if (info == null) {
            return;
        }

        if (CallRecorderApp.getInstance().getCallStartTime() <= 0) {
            return;
        }

        if (!TextUtils.isEmpty(CallRecorderApp.getInstance().getContactName())) {
            // Found the name, dont need to continue to look for more
            return;
        }

        for (int i = 0; i < info.getChildCount(); i++) {
            AccessibilityNodeInfo child = info.getChild(i);
            if (child == null) {
                continue;
            }

            CharSequence text = child.getText();
            CharSequence className = child.getClassName();
            CharSequence packageName = child.getPackageName();
            CharSequence contentDescription = child.getContentDescription();
            // Before Jelly Bean MR2 view ids are unavailable; the empty string skips both the
            // logging and the id match below.
            CharSequence resourceName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? child.getViewIdResourceName() : "";

            if (resourceName != null && resourceName.length() > 0) {
                Logger.verbose(TAG, "showNodeInfo, evenType=" + eventType + ", text=" + text + ", className=" + className +
                        ", packageName=" + packageName + ", contentDescription=" + contentDescription +
                        ", resourceName=" + resourceName);
            }

            if (!TextUtils.isEmpty(text)) {
                Logger.info(TAG, "showNodeInfo, validate detected phone number, text=" + text);
                // Only spaces are removed, so "012 345 678" is checked as "012345678"; other
                // separators stay and are left to isValidPhoneNumber.
                String numberText = text.toString().trim().replaceAll(" ", "");
                long now = System.currentTimeMillis();
                if (ContactUtils.isValidPhoneNumber(numberText)) {
                    boolean found = false;
                    // Each candidate is weighted by how it was found. A view id matching a known
                    // in-call UI id gives 10, a package matching an in-call UI package gives 5,
                    // and anything else gives 1.
                    CountedEntry entry = new CountedEntry();
                    entry.detectedAt = now;
                    entry.name = numberText;
                    if (!TextUtils.isEmpty(resourceName)) {
                        for (String resId : ContactUtils.INCALL_UI_ID_NAMES) {
                            if (resourceName.toString().trim().endsWith(resId)) {
                                // An id match also sets the contact name, so later calls of
                                // processNodeTree return at once; the rest of the current loop
                                // still runs.
                                found = true;
                                entry.count = 10;

                                // Update the contact name to CallRecorderApp
                                CallRecorderApp.getInstance().setContactName(numberText);

                                break;
                            }
                        }
                    }

                    if (!found && !TextUtils.isEmpty(packageName)) {
                        for (String packId : ContactUtils.INCALL_UI_PACKAGES) {
                            if (packageName.toString().trim().endsWith(packId)) {
                                found = true;
                                entry.count = 5;

                                break;
                            }
                        }
                    }

                    if (!found) {
                        entry.count = 1;
                    }

                    // Every valid number is recorded with its weight; the receiver is only updated
                    // while recording is not paused.
                    CallRecorderApp.getInstance().addCallInfo(entry);
                    if (!CallRecorderApp.getInstance().isRecordingPaused()) {
                        PhoneCallReceiver.updatePhoneNumber(this, entry.name);
                    }

                    Logger.info(TAG, "showNodeInfo, added number=" + entry.name);
                }
            }

            if (child.getChildCount() > 0) {
                // NOTE: Recursive here
                processNodeTree(child, eventType);
            }
        }
    }

    /**
     * Shows the record button over a VoIP app (one of CallAppInfo.apps, found in the package name)
     * when video calls are to be recorded; the call's record names the app.
     */
    private void showRecordButton(CharSequence packageName) {
        // An already attached button makes this a no-op, so callRecord is only replaced when the
        // button is shown again after removal.
        if (packageName == null || overlayView == null || overlayView.getParent() != null
                || !prefs.getBoolean(getString(R.string.pref_record_voip_video), false)) {
            return;
        }
        String name = packageName.toString().toLowerCase(Locale.US);
        for (CallAppInfo app : CallAppInfo.apps) {
            // Substring match on the lower-cased package name; the first app in CallAppInfo.apps
            // that matches wins.
            if (name.contains(app.appName.toLowerCase(Locale.US))) {
                // A fresh record for each showing, named after the app and stamped with the
                // current time; a tap later passes it to RequestPermissionActivity.
                callRecord = new VideoCallRecord();
                callRecord.setName(app.appName);
                callRecord.setSourceApp(app.appName);
                callRecord.setStatus("active");
                callRecord.setTimestamp(System.currentTimeMillis());
                windowManager.addView(overlayView, layoutParams);
                return;
            }
        }
    }

    /**
     * Once a recording was started from the button, another app's window coming up (this app's own
     * screens and the system UI that asks for the capture consent aside) ends it, and the button
     * can start the next call's recording.
     */
    private void stopRecordingOnLeave(CharSequence packageName) {
        // Acts only while a recording started from the button is under way (state 2) and a record
        // exists.
        if (startedScreenRecorder != 2 || packageName == null || callRecord == null) {
            return;
        }
        String name = packageName.toString().toLowerCase(Locale.US);
        // The call app is matched by substring, and this app and the system UI package are matched
        // exactly; events from any of them keep the recording going.
        if (name.contains(callRecord.getSourceApp().toLowerCase(Locale.US)) || name.equals(getPackageName())
                || name.equals("com.android.systemui")) {
            return;
        }
        // The stop action goes to StableScreenRecorderService; both flags are then reset so the
        // next tap can request again.
        startService(new Intent(this, StableScreenRecorderService.class).setAction(ScreenRecorderService.ACTION_STOP));
        startedScreenRecorder = 0;
        permissionRequested = false;
    }

    /**
     * Reads the framework's status_bar_height dimension. If the id cannot be found, it falls back
     * to 24 dp from Android M on and 25 dp before, rounded up; at density 2.75 that is 66 px or 69
     * px.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            // Use Density
            int defaultSize = 25;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                defaultSize = 24;
            }

            result = (int) Math.ceil(defaultSize * resources.getDisplayMetrics().density);
        }
        return result;
    }

    /**
     * Starts the permission screen at most once per recording; stopRecordingOnLeave resets
     * permissionRequested for the next call.
     */
    private void launchPermissionRequest() {
        if (permissionRequested) {
            // Let exit, dont need to launch 2 requests at the same time
            return;
        }

        // Set before launching, so repeated taps during the launch are ignored.
        permissionRequested = true;

        Intent intent = new Intent(this, RequestPermissionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        // The record goes under the same "video_call" key that AddVideoNoteService reads from its
        // intent.
        intent.putExtra("video_call", callRecord);

        getApplicationContext().startActivity(intent);

        // The recording counts as started as soon as the permission screen opens, so from the next
        // event on stopRecordingOnLeave watches for a foreign app.
        startedScreenRecorder = 2;
    }

    private void removeOverlay() {
        // Remove the popup
        if (windowManager != null && overlayView != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
    }
}
